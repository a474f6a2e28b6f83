package com.fenvovel.entity.service.model.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON reading and writing of the service model with gson; field names come from the model's SerializedName annotations.
 */
public class EntityJsonConverter {
    private static final Gson GSON = new GsonBuilder().create();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
