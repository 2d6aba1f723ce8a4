package com.dalviro.customerportalapp.model;

import com.google.gson.Gson;

import org.json.JSONObject;

public final class JSONUtil {
    private static final Gson GSON = new Gson();

    private JSONUtil() {
    }

    /** Maps the object's keys onto the model's fields of the same names, enums by their names. */
    public static <T> T toModel(Class<T> type, JSONObject json) {
        return GSON.fromJson(json.toString(), type);
    }
}
