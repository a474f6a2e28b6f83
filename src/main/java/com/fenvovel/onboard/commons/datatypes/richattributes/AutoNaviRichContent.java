/*
 * Holds at most one string per rich-content type, keyed by the nested enum in an EnumMap.
 */
package com.fenvovel.onboard.commons.datatypes.richattributes;

import java.util.EnumMap;

public class AutoNaviRichContent {
    private EnumMap<Type, String> content = new EnumMap<Type, String>(Type.class);

    /**
     * Null types are skipped because EnumMap rejects null keys; a null value is stored and
     * overwrites any earlier one.
     */
    public void set(Type type, String value) {
        if (type != null) {
            content.put(type, value);
        }
    }

    public String get(Type type) {
        return content.get(type);
    }

    public enum Type {
        OPEN_CLOSE_TIME,
        RATING,
        PRICE_RANGE,
        PRICE_DETAILS,
    }
}
