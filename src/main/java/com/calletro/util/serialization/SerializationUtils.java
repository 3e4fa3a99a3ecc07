/*
 * One Gson instance with default settings serves every caller, for both writing and reading JSON.
 */
package com.calletro.util.serialization;

import com.google.gson.Gson;

public final class SerializationUtils {
    private static final Gson gson = new Gson();

    private SerializationUtils() {
    }

    public static Gson getGson() {
        return gson;
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
