/*
 * Turns a response body into a JSONObject: a body not starting with '{' loses its first character,
 * and a remaining "true" is wrapped as an object with a "value" key; an empty or null body throws.
 */
package com.taltero.wordpress.fetcher.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    public static JSONObject parse(String data) throws JSONException {
        int length = data.length();
        if (data.charAt(0) != '{') {
            data = data.substring(1, length);
        }
        if (data.equals("true")) {
            data = "{value : true}";
        }
        return new JSONObject(data);
    }

}
