/*
 * Gson exclusion rule that skips any field annotated with NotExpose, whatever its member values,
 * and never skips a whole class.
 */
package com.fenvovel.onboard.index.utils.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class NotExposeStrategy implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getAnnotation(NotExpose.class) != null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
