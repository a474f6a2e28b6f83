package com.fenvovel.onboard.search.metainfo;

import org.apache.commons.lang.StringUtils;

public class EngineVersionUtils {

    /**
     * Usage:
     * 1.1.1   compare with 1.1.0  equals
     * 1*.*.*  compare with 1*.*.* equals
     * 2.1.1   compare with 1*.*.* not equals
     */
    public static boolean equals(String v1, String v2) {
        // Only the text before the first dot is compared. For example, "1.1.1" and "1.0" are
        // equal, and two nulls are equal.
        return StringUtils.equals(StringUtils.substringBefore(v1, "."), StringUtils.substringBefore(v2, "."));
    }

}
