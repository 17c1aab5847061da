/*
 * Runs HTTP requests asynchronously on a shared executor. Each request gets an increasing id,
 * which is returned at once and later passed to the completion listener. The connector performs
 * the request, and each non-null response is logged and recorded through the Logger under
 * SERVER_REQUEST.
 */
package com.lge.ia.place.network;

import com.lge.ia.place.RESTTransactor;
import com.lge.ia.place.factory.ScheduledExecutorFactory;
import com.lge.ia.place.log.Logger;
import com.lge.ia.place.timer.Timer;
import com.lge.ia.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class RESTTransactorImpl implements RESTTransactor ,
									       TransactionEventReceiver{
	private static final String TAG = RESTTransactorImpl.class.getSimpleName();

	private ExecutorService executor;
	private HttpConnector connector;
	/**
	 * Ids start at 1 and rise by one per request across all threads.
	 */
	private AtomicInteger index = new AtomicInteger(0);
	private Logger logger;

	public RESTTransactorImpl(HttpConnector connector, Timer timer, Logger logger) {
		this.connector = connector;
		this.logger = logger;
		executor = ScheduledExecutorFactory.get();
	}
	
	@Override
	public void OnTriggering() {
	}

	@Override
	public int request(final HttpRequestBase request, 
						final int deadlineMsec,
						final TransactionCompleteListener listener) {
		final int requestId = index.addAndGet(1);

		executor.execute(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "request thread on "+Thread.currentThread().getId());
		        HttpResponse response = connector.request(request);

		        // Null from the connector means failure; only real responses are logged with their
		        // status.
		        if(response!=null){
		        	String message = String.format("request %s %s until %d msec - response %d",
											request.getRequestLine().getMethod(),
											request.getRequestLine().getUri(),
											deadlineMsec,
											response.getStatusLine().getStatusCode());
		        	Log.d(TAG, message);
		    		logger.log("SERVER_REQUEST", message);
		        }else{
		        	Log.d(TAG, "Request is fail!");
		        }

		        try{
					// The listener runs on the executor thread even on failure, then with a null
					// response and true.
					listener.onComplete(requestId, response, (response==null));
					Log.d(TAG, "Complete response");
		        }catch(Exception e){
		        	Log.d(TAG, "Exception! - "+e);
		        	e.printStackTrace();
		        }
			}
		});

		// Returns without waiting for the request, so the listener may fire before the caller has
		// stored the id.
		return requestId;
	}
}
