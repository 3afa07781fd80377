package com.solvanex.patient.utils;

import com.google.gson.Gson;

/**
 * JSON conversion through one shared Gson instance, so @SerializedName names are honoured.
 */
public class JsonUtils {

    /**
     * Gson instances are thread-safe, so this single instance serves every caller.
     */
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Returns null for a null or empty string; malformed JSON throws JsonSyntaxException.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
