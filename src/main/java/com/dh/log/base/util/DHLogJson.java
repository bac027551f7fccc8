/*
 * Chained builder: log returns the same instance, so a call reads Json().log(text).toJson(), and a
 * second log call replaces the earlier text.
 */
package com.dh.log.base.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of a DHLogger event: Json().log(text).toJson() gives {"log":text}.
 */
public class DHLogJson {
    private final JSONObject json = new JSONObject();

    public static DHLogJson Json() {
        return new DHLogJson();
    }

    public DHLogJson log(String text) {
        try {
            // A null text removes the key, which leaves {}.
            json.put("log", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public String toJson() {
        return json.toString();
    }
}
