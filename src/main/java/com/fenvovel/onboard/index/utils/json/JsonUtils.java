/*
 * Converts objects to and from JSON through one shared Gson built with NotExposeStrategy, so any
 * field carrying @NotExpose is left out when writing and ignored when reading. fromJson throws
 * JsonSyntaxException for malformed input; the Type overload serves generic targets such as a List
 * of some element type.
 */
package com.fenvovel.onboard.index.utils.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class JsonUtils {
    private static Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy[]{new NotExposeStrategy()}).create();

    public static <T> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
        return gson.fromJson(json, classOfT);
    }
    
    public static <T> T fromJson(String json, Type typeOfT) throws JsonSyntaxException {
        return gson.fromJson(json, typeOfT);
    }
    
    public static String toJson(Object src) {
        return gson.toJson(src);
    }
}
