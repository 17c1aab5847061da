/*
 * HTTP contract: request takes a request, a timeout in milliseconds and a listener, and returns an
 * int. onComplete gives a requestId, the response and an error flag.
 */
package com.lge.ia.place;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public interface RESTTransactor {
	public interface TransactionCompleteListener {
		public void onComplete(int requestId, HttpResponse response, boolean isError);
	}

	int request(HttpRequestBase hrb, int timeoutMs, RESTTransactor.TransactionCompleteListener listnr);
}
