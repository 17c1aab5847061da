/*
 * Sends one Apache HttpClient request, logs its URI and headers, and returns the response. It
 * returns null when the client cannot be built or execution throws. Each call builds a fresh
 * client through getHttpClient, with a scheme registered for port 443 and 15-second timeouts.
 */
package com.lge.ia.place.network;

import com.lge.ia.util.Log;

import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class BasicHttpsConnector implements HttpConnector {
    private final static String TAG = BasicHttpsConnector.class.getSimpleName();

    @Override
    public HttpResponse request(HttpRequestBase request) {
        HttpClient httpClient = null;
        try {
            httpClient = getHttpClient();
        } catch (SocketException e) {
            e.printStackTrace();
            // Null is the caller's only sign of failure; no response object exists.
            return null;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }

        Log.d(TAG, "REQUEST - " + request.getURI().toASCIIString());
        for(Header h : request.getAllHeaders()){
        	Log.d(TAG, String.format(" => %s : %s", h.getName(), h.getValue()));
        }
        
        HttpResponse response = null;
        try {
            response = httpClient.execute(request);
            Log.d(TAG, "RESPONSE status code : "+response.getStatusLine().getStatusCode());
            // Any status, including 4xx or 5xx, comes back as a response; only exceptions give
            // null.
            return response;
        } catch (ClientProtocolException e) {
            Log.w(TAG, "Exception..."+e);
            e.printStackTrace();
        } catch (Exception e) {
            Log.w(TAG, "Exception..."+e);
            e.printStackTrace();
        }

        return null;
    }

    public HttpClient getHttpClient() throws SocketException, UnknownHostException {
        HttpClient client = new DefaultHttpClient( );
        SchemeRegistry registry = client.getConnectionManager().getSchemeRegistry();
        // Adds an entry using the default SSL socket factory on port 443 to the client's scheme
        // registry.
        registry.register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));

        // Connection setup and each socket read may each wait up to 15000 ms before failing.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); // 15초 timeout 
        HttpConnectionParams.setSoTimeout(client.getParams(), 15000);

        return client;
    }

}
