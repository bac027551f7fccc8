package com.dh.framework.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

public class DHJsonUtils {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /** The object's JSON as a tree, to add to. */
    public static JsonObject toJsonTree(Object object) {
        return GSON.toJsonTree(object).getAsJsonObject();
    }

    /** Null for bad or empty JSON. */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
