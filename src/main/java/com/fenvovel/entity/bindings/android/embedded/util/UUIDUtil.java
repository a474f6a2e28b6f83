/*
 * Produces a random UUID as its standard hyphenated string.
 */
package com.fenvovel.entity.bindings.android.embedded.util;

import java.util.UUID;

public class UUIDUtil {
    public static String getUniqueID() {
        return UUID.randomUUID().toString();
    }
}
