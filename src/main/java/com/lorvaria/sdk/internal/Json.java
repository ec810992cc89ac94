package com.lorvaria.sdk.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads and writes the JSON of the claim API with Gson; numbers keep the text the API wrote. */
public final class Json {
    private static final Gson GSON = new GsonBuilder()
        .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
        .create();

    private Json() { }

    /** An empty body reads as an empty object; a body that is not an object, too. */
    public static Map<String, Object> parse(final String body) {
        return body.trim().isEmpty() ? new LinkedHashMap<String, Object>() : object(GSON.fromJson(body, Object.class));
    }

    public static String write(final Object value) {
        return GSON.toJson(value);
    }

    /** A missing or null value gives the fallback; any other value its text, so 42 stays "42". */
    public static String text(final Map<String, Object> map, final String key, final String fallback) {
        final Object value = map.get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    /** Numbers and numeric strings; anything else gives the fallback. */
    public static int integer(final Map<String, Object> map, final String key, final int fallback) {
        final Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value instanceof String ? Integer.parseInt(((String) value).trim()) : fallback;
        } catch (final NumberFormatException invalid) {
            return fallback;
        }
    }

    public static List<Object> array(final Object value) {
        if (value instanceof List) {
            @SuppressWarnings("unchecked")
            final List<Object> list = (List<Object>) value;
            return list;
        }
        return Collections.emptyList();
    }

    public static Map<String, Object> object(final Object value) {
        if (value instanceof Map) {
            @SuppressWarnings("unchecked")
            final Map<String, Object> map = (Map<String, Object>) value;
            return map;
        }
        return new LinkedHashMap<String, Object>();
    }
}
