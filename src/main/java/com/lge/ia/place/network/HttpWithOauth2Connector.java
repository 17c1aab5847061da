/*
 * Sends requests to a fixed host with an OAuth2 bearer token, and retries once with a refreshed
 * token when the server answers 401. The request's scheme and host are replaced by those of the
 * configured host, and the Authorization header is set from the OAuth2Token. Null is returned on a
 * bad URI or any exception.
 */
package com.lge.ia.place.network;

import com.lge.ia.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class HttpWithOauth2Connector implements HttpConnector {
    private static final String TAG = HttpWithOauth2Connector.class.getSimpleName();
    private URI hostURI;
    private OAuth2Token oauth2;
    
    public HttpWithOauth2Connector(String host, OAuth2Token oauth2) {
        // URI.create throws IllegalArgumentException on a malformed host string, so a bad host
        // fails at construction.
        hostURI = URI.create(host);
        this.oauth2 = oauth2;
    }

    @Override
    public HttpResponse request(HttpRequestBase requestBase) {
        HttpClient httpClient = getHttpClient();
        URI uriParam = requestBase.getURI();
        URI uri = null;

        try {
            uri = new URI(hostURI.getScheme(), uriParam.getUserInfo(), hostURI.getHost(), uriParam.getPort(), uriParam.getPath(), uriParam.getQuery(), uriParam.getFragment());
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return null;
            }

        requestBase.setURI(uri);
        
        // Set OAuth2 token for the Authorization header
        requestBase.removeHeaders("Authorization");
        requestBase.addHeader("Authorization", "Bearer " + oauth2.getAccessToken());
        
		HttpResponse response = null;
		Log.d(TAG, "REQUEST - " + uri.toASCIIString());
		for(Header h : requestBase.getAllHeaders()){
			// Keep the access token out of the log
			String value = "Authorization".equalsIgnoreCase(h.getName()) ? "****" : h.getValue();
			Log.d(TAG, String.format(" => %s : %s", h.getName(), value));
		}
		
        try{	
	    	response = httpClient.execute(requestBase);
	    	Log.d(TAG, "RESPONSE status code : "+response.getStatusLine().getStatusCode());
	    	
           // There is a single retry: the second response is returned whatever its status, even
           // another 401.
           if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED /* 401 */) { // Unauthorized
        	   // refresh() is called on the requesting thread and returns before the new token is
        	   // read.
        	   oauth2.refresh();
        	   // A new client with the same settings is built for the retry.
        	   httpClient = getHttpClient();
        	   // The old header is removed first, so only the fresh token is sent.
        	   requestBase.removeHeaders("Authorization");
        	   requestBase.addHeader("Authorization", "Bearer " + oauth2.getAccessToken());
        	   response = httpClient.execute(requestBase);
           }
           return response;
        } catch (ClientProtocolException e) {
            Log.w(TAG, "ClientProtocolException");
            e.printStackTrace();
        } catch (Exception e) {
            Log.w(TAG, "Exception..."+e);
            e.printStackTrace();
        }
        return null;
    }

    public HttpClient getHttpClient() {
        HttpClient client = new DefaultHttpClient( );
        SchemeRegistry registry = client.getConnectionManager().getSchemeRegistry();
        registry.register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));

        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 15000);

        return client;
    }
}
