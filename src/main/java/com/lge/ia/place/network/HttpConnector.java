/*
 * Contract for sending one prepared HTTP request and returning its response.
 */
package com.lge.ia.place.network;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public interface HttpConnector {
	HttpResponse request(HttpRequestBase request);
}
