package com.lge.ia.place.network.aro.category;

import android.content.Context;

import com.aro.android.sdk.CategoryConverter;
import com.lge.ia.place.network.HttpConnector;
import com.lge.ia.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns ARO category ids into names with the server's category table, loaded on first use and
 * kept. An id the table lacks, or any id while the table cannot be loaded, is answered as is.
 */
public class AROCategories implements CategoryConverter {
	private static final String TAG = AROCategories.class.getSimpleName();
	private HttpConnector connector;
	private String serverURL;
	private Map<String, String> names;	// key : category id, value : name

	public AROCategories(Context context, HttpConnector connector, String serverURL) {
		this.connector = connector;
		this.serverURL = serverURL;
	}

	@Override
	public synchronized String convert(String id) {
		// A failed load is tried again on the next call.
		if (names == null) {
			names = load();
		}
		if (names == null || !names.containsKey(id)) {
			return id;
		}
		return names.get(id);
	}

	private Map<String, String> load() {
		try {
			HttpResponse response = connector.request(new HttpGet(serverURL + "/categories"));
			if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.w(TAG, "categories request failed : " + (response == null ? "no response" : response.getStatusLine()));
				return null;
			}
			JSONArray array = new JSONArray(EntityUtils.toString(response.getEntity()));
			Map<String, String> table = new HashMap<String, String>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject category = array.getJSONObject(i);
				table.put(category.getString("id"), category.getString("name"));
			}
			return table;
		} catch (Exception e) {
			Log.w(TAG, "categories request failed : " + e);
			return null;
		}
	}
}
