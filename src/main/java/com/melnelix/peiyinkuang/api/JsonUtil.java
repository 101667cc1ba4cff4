package com.melnelix.peiyinkuang.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

/**
 * JSON text to and from plain objects. Maps and lists read back hold Integer/Long/Double numbers,
 * the same as ApiParams answers.
 */
public final class JsonUtil {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private JsonUtil() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /** The JSON object as a Map; an empty map when the text is no JSON object. */
    public static Map<String, Object> jsonToMap(String json) {
        return ApiParams.parseObject(json);
    }
}
