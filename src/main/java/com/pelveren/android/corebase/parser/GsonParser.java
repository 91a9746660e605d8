/*
 * Thin wrapper over one Gson instance that turns a parse error into a null result instead of an
 * exception.
 */
package com.pelveren.android.corebase.parser;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Turns JSON text into objects with Gson.
 */
public class GsonParser {

    /**
     * Gson instances are thread-safe, so this one serves every call.
     */
    private final Gson gson = new Gson();

    /**
     * @return the object, or null when the text is not JSON of that shape
     */
    public <T> T parse(String json, Class<T> clazz) {
        try {
            return gson.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
