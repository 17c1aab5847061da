/*
 * Converts between a list of strings and an org.json JSONArray in both directions.
 */
package com.lge.ia.place.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class JSON {
    public static JSONArray getArrayString(List<String> values) {
        JSONArray ret = new JSONArray();
        // A null list yields an empty array rather than null.
        if (values != null) {
            for (String value : values) {
                ret.put(value);
            }
            return ret;
        } else {
            return ret;
        }
    }

    public static List<String> getStringArray(JSONArray values) {
        List<String> ret = new ArrayList<>();

        // If reading an element throws JSONException, the trace is printed and the elements read
        // so far are returned.
        try {
            for (int index = 0, N = values.length(); index < N; index++) {
                ret.add(values.getString(index));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
