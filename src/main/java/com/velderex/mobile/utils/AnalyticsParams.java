package com.velderex.mobile.utils;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsParams {

    private final String LOG = getClass().getSimpleName();

    protected Map<String, String> params = new HashMap<String, String>();

    /**
     * Put a new parameter to the analytics hashmap
     */
    public void put(final String key, final String value) {
        // Null keys and null values are dropped, so a stored null never exists and get cannot
        // return one.
        if (key != null && value != null) {
            this.params.put(key, value);
        }
    }

    /**
     * Get a parameter from the hashmap, or an empty string if it is missing
     */
    public String get(final String key) {
        // A null key and an absent key both give the empty string.
        if (key != null) {
            if (this.params.containsKey(key)) {
                return this.params.get(key);
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    public Map<String, String> getParams() {
        return params;
    }
}
