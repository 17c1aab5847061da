package com.lge.ia.place.network;

public abstract interface OAuth2Token {
	abstract void setConnector(HttpConnector connector);
	abstract public String getAccessToken();
	/**
	 * Called after a 401; getAccessToken() is read again right after it.
	 */
	abstract public void refresh();
}
