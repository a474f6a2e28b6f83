package com.fenvovel.onboard.search.autosuggest;

public class StringUtil {

    private StringUtil() {

    }

    public static String getCleanString(char split, String... values) {
        return getCleanString(split, false, values);
    }

    /**
     * Joins the non-empty values, each followed by split (plus a space when isKeepSpace), then
     * drops the trailing separator and trims. Example: ',', true, "a", null, "b" gives "a, b";
     * with false it gives "a,b".
     */
    public static String getCleanString(char split, boolean isKeepSpace, String... values) {

        if (values == null || values.length < 1) {
            return "";
        }

        StringBuilder cleanStringBuilder = new StringBuilder();

        for (String value : values) {
            if ((value == null) || (value.isEmpty())) {
                continue;
            }
            cleanStringBuilder.append(value).append(split);
            if (isKeepSpace) {
                cleanStringBuilder.append(" ");
            }
        }

        if (cleanStringBuilder.length() > 0) {
            if (isKeepSpace) {
                if (cleanStringBuilder.charAt(cleanStringBuilder.length() - 1 - 1) == split) {
                    cleanStringBuilder.setLength(cleanStringBuilder.length() - 1 - 1);
                }
            } else if (cleanStringBuilder.charAt(cleanStringBuilder.length() - 1) == split) {
                cleanStringBuilder.setLength(cleanStringBuilder.length() - 1);
            }
        }

        return cleanStringBuilder.toString().trim();
    }
}
