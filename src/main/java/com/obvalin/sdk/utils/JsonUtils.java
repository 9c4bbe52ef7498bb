/*
 * Keeps one shared Gson instance for converting objects to and from JSON, and builds org.json
 * JSONObject trees from strings.
 */
package com.obvalin.sdk.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    private static Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    /**
     * A null string gives null instead of an exception; malformed text still throws JSONException.
     */
    public static JSONObject fromJson(String json) throws JSONException {
        if (json == null) {
            return null;
        }
        return new JSONObject(json);
    }
}
