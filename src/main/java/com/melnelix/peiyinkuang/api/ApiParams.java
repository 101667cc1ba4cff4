package com.melnelix.peiyinkuang.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One type for both sides of a request.
 * <p>Request: {@code new ApiParams()}, put the fields, then build() gives the JSON object text
 * that HttpUtil sends (encoded and signed).
 * <p>Answer: {@code new ApiParams(body)} reads the envelope
 * {@code {"status":"0000","message":"…","data":{…}|[…], …}}: getStatus()/getCode() is "status"
 * ("code" when there is no "status"),
 * getMessage() is "message", getData() is "data", getList() is "data" when it is a list, and
 * get(key) reads a field of "data" when it is an object, else a field of the envelope. Numbers come
 * back as Integer, Long or Double, objects as Map, arrays as List. A body that is not JSON gives
 * an empty answer with no status.
 */
public class ApiParams {

    public static final String SUCCESS_STATUS = "0000";
    public static final String SUCCESS = SUCCESS_STATUS;
    public static final String FAIL_STATUS = "0001";
    public static final String PERMISSION_ERROR_STATUS = "0002";
    public static final String NOTICE_STATUS = "0003";
    public static final String INSUFFICIENT_INTEGRAL_STATUS = "0004";
    public static final String NO_RESOURCE_STATUS = "0005";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Request fields, in the order they were put. */
    private final Map<String, Object> params = new LinkedHashMap<>();
    /** The parsed answer envelope. */
    private final Map<String, Object> result;

    public ApiParams() {
        result = new LinkedHashMap<>();
    }

    public ApiParams(String response) {
        result = parseObject(response);
    }

    // ---- request side ----

    public void put(String key, Object value) {
        params.put(key, value);
    }

    public void putParam(String key, Object value) {
        put(key, value);
    }

    public void addParam(String key, Object value) {
        put(key, value);
    }

    public void add(String key, Object value) {
        put(key, value);
    }

    public void putValue(String key, Object value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putNumber(String key, int value) {
        put(key, value);
    }

    /** Paging field (pageno, pagerows). */
    public void putPageParam(String key, Object value) {
        put(key, value);
    }

    public void putPaging(String key, int value) {
        put(key, value);
    }

    public void addPageParam(String key, int value) {
        put(key, value);
    }

    /** A list sent under "list". */
    public void putList(List<?> list) {
        put("list", list);
    }

    /** The request fields as one JSON object. */
    public String buildParams() {
        return GSON.toJson(params);
    }

    public String build() {
        return buildParams();
    }

    public String encode() {
        return buildParams();
    }

    public String toJsonString() {
        return buildParams();
    }

    public String toJson() {
        return buildParams();
    }

    public String getParams() {
        return buildParams();
    }

    public String toQueryString() {
        return buildParams();
    }

    public String buildRequestParams() {
        return buildParams();
    }

    // ---- answer side ----

    public String getStatus() {
        Object code = result.get("status");
        if (code == null) {
            code = result.get("code");
        }
        return code == null ? null : code.toString();
    }

    public String getCode() {
        return getStatus();
    }

    public String getStatusCode() {
        return getStatus();
    }

    public String getMessage() {
        Object msg = result.get("message");
        if (msg == null) {
            msg = result.get("msg");
        }
        return msg == null ? null : msg.toString();
    }

    public String getMsg() {
        return getMessage();
    }

    /** The "data" value: a Map, a List, or a plain value; null when absent. */
    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) result.get("data");
    }

    /** "data" when it is a list, else null. */
    @SuppressWarnings("unchecked")
    public <T extends List> T getList() {
        Object data = result.get("data");
        return data instanceof List ? (T) data : null;
    }

    public <T extends List> T getDataList() {
        return getList();
    }

    /** The list under key (in "data", else in the envelope), or null. */
    @SuppressWarnings("unchecked")
    public <T extends List> T getList(String key) {
        Object value = get(key);
        return value instanceof List ? (T) value : null;
    }

    /** A field of "data" when it is an object, else of the envelope; null when absent. */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Object data = result.get("data");
        if (data instanceof Map && ((Map<?, ?>) data).containsKey(key)) {
            return (T) ((Map<?, ?>) data).get(key);
        }
        return (T) result.get(key);
    }

    /** As get(key), with def when the field is absent or null. */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Object def) {
        Object value = get(key);
        return (T) (value == null ? def : value);
    }

    public <T> T getValue(String key) {
        return get(key);
    }

    public <T> T getValue(String key, Object def) {
        return get(key, def);
    }

    public <T> T getOrDefault(String key, Object def) {
        return get(key, def);
    }

    /** The field as text, or def when absent. */
    public String getString(String key, String def) {
        Object value = get(key);
        return value == null ? def : value.toString();
    }

    // ---- JSON → Map/List ----

    static Map<String, Object> parseObject(String json) {
        if (json == null) {
            return new LinkedHashMap<>();
        }
        try {
            Object value = new JSONTokener(json).nextValue();
            if (value instanceof JSONObject) {
                return toMap((JSONObject) value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new LinkedHashMap<>();
    }

    static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, unwrap(object.get(key)));
        }
        return map;
    }

    static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(unwrap(array.get(i)));
        }
        return list;
    }

    static Object unwrap(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
