/*
 * Supplies a bearer access token and can renew it through a settable HttpConnector.
 */
package com.lge.ia.place.network;

public interface OAuth2Token {
	void setConnector(HttpConnector connector);
	public String getAccessToken();
	public void refresh();
}
