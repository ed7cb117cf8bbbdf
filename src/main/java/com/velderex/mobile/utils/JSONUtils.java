/*
 * Each getter returns defValue when the object is null or lacks the key. Otherwise it reads the
 * value with the matching org.json getter, which converts where it can, and swallows the
 * JSONException of a failed conversion so that defValue comes back instead.
 */
package com.velderex.mobile.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed getters that return the default for a missing key or a value of the wrong type. A JSON
 * null read as text gives "null".
 */
public class JSONUtils {

    public static String getString(JSONObject object, String key, String defValue) {
        try {
            // A number is returned as its text, so 5 gives "5" rather than defValue.
            if (object != null && object.has(key)) return object.getString(key);
        } catch (JSONException e) {
        }
        return defValue;
    }

    public static int getInt(JSONObject object, String key, int defValue) {
        try {
            // A number 3.7 comes back as 3, and the text "12" as 12. The text "abc" throws and
            // gives defValue.
            if (object != null && object.has(key)) return object.getInt(key);
        } catch (JSONException e) {
        }
        return defValue;
    }

    public static long getLong(JSONObject object, String key, long defValue) {
        try {
            if (object != null && object.has(key)) return object.getLong(key);
        } catch (JSONException e) {
        }
        return defValue;
    }

    public static double getDouble(JSONObject object, String key, double defValue) {
        try {
            if (object != null && object.has(key)) return object.getDouble(key);
        } catch (JSONException e) {
        }
        return defValue;
    }

    public static JSONObject getObject(JSONObject object, String key, JSONObject defValue) {
        try {
            if (object != null && object.has(key)) return object.getJSONObject(key);
        } catch (JSONException e) {
        }
        return defValue;
    }

    public static JSONArray getArray(JSONObject object, String key, JSONArray defValue) {
        try {
            if (object != null && object.has(key)) return object.getJSONArray(key);
        } catch (JSONException e) {
        }
        return defValue;
    }
}
