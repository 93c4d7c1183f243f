package com.torbelio.voice.mobile.base.net;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonUtil {

    private static final Gson gson = new Gson();

    /**
     * Returns null for a null or empty text and for text that is not JSON of that shape.
     */
    public static <T> T fromJson2(String json, Class<T> clazz) {
        try {
            return gson.fromJson(json, clazz);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
