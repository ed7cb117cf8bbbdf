package com.velderex.mobile.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Receives the result of a VolleyRestClientUtils request on the main thread.
 */
public abstract class JsonHttpResponseHandler {

    /**
     * The body parsed to a JSON object.
     */
    public void onSuccess(JSONObject response) {
    }

    /**
     * The body parsed to a JSON array.
     */
    public void onSuccess(JSONArray response) {
    }

    /**
     * An HTTP error status or a network failure; statusCode is 0 and body null when no response
     * came.
     */
    public abstract void onFailure(String message, int statusCode, Map<String, String> headers, byte[] body);

    /**
     * A body that is not a JSON object or array; the text of the body is passed.
     */
    public abstract void onJSONError(String response);
}
