package com.fenvovel.entity.commons.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of UTF-8 strings, used for the reverse-geocoding entity ids.
 */
public class Base64 {
    public static String encode(String value) {
        return java.util.Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String value) {
        return new String(java.util.Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }
}
