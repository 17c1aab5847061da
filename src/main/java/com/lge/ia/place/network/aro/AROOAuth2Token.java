package com.lge.ia.place.network.aro;

import android.content.Context;

import com.lge.ia.place.network.HttpConnector;
import com.lge.ia.place.network.OAuth2Token;
import com.lge.ia.util.Log;

import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Gets the ARO server's access token by the OAuth 2.0 client-credentials grant, the app's package
 * name being the client id. The token is kept in memory until refresh() fetches a new one.
 */
public class AROOAuth2Token implements OAuth2Token {
	private static final String TAG = AROOAuth2Token.class.getSimpleName();
	private String serverURL;
	private String clientId;
	private HttpConnector connector;
	private String accessToken;

	public AROOAuth2Token(Context context, String serverURL) {
		this.serverURL = serverURL;
		clientId = context.getPackageName();
	}

	@Override
	public void setConnector(HttpConnector connector) {
		this.connector = connector;
	}

	/**
	 * Fetches the token on first use, and again while no fetch has succeeded.
	 */
	@Override
	public synchronized String getAccessToken() {
		if (accessToken == null) {
			refresh();
		}
		return accessToken;
	}

	/**
	 * A failed fetch leaves the token null.
	 */
	@Override
	public synchronized void refresh() {
		accessToken = null;
		if (connector == null) {
			Log.w(TAG, "no connector to fetch the token");
			return;
		}

		try {
			HttpPost post = new HttpPost(serverURL + "/oauth2/token");
			post.setEntity(new UrlEncodedFormEntity(Arrays.asList(
					new BasicNameValuePair("grant_type", "client_credentials"),
					new BasicNameValuePair("client_id", clientId)), "UTF-8"));
			HttpResponse response = connector.request(post);
			if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.w(TAG, "token request failed : " + (response == null ? "no response" : response.getStatusLine()));
				return;
			}
			accessToken = new JSONObject(EntityUtils.toString(response.getEntity())).getString("access_token");
		} catch (Exception e) {
			Log.w(TAG, "token request failed : " + e);
		}
	}
}
