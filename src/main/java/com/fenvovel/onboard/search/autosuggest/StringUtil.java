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

    /**
     * The String-separator form of getCleanString: joins the non-empty values, each followed by
     * split (plus a space when isKeepSpace), then drops the trailing separator and trims. Example:
     * "<br/>", false, "a", null, "b" gives "a<br/>b".
     */
    public static String getCleanString(String split, boolean isKeepSpace, String... values) {

        if (values == null || values.length < 1) {
            return "";
        }

        String separator = isKeepSpace ? split + " " : split;
        StringBuilder cleanStringBuilder = new StringBuilder();

        for (String value : values) {
            if ((value == null) || (value.isEmpty())) {
                continue;
            }
            cleanStringBuilder.append(value).append(separator);
        }

        if (cleanStringBuilder.length() >= separator.length()
                && cleanStringBuilder.lastIndexOf(separator) == cleanStringBuilder.length() - separator.length()) {
            cleanStringBuilder.setLength(cleanStringBuilder.length() - separator.length());
        }

        return cleanStringBuilder.toString().trim();
    }

    /**
     * Keeps only letters, digits and whitespace, so punctuation and symbols are dropped; for
     * example "McDonald's #1" gives "McDonalds 1". Null stays null.
     */
    public static String stringFilter(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder filtered = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c) || Character.isWhitespace(c)) {
                filtered.append(c);
            }
        }
        return filtered.toString();
    }

    /**
     * Drops every whitespace character; for example "a b\tc" gives "abc". Null stays null.
     */
    public static String removeSpace(String value) {
        if (value == null) {
            return null;
        }
        return value.replaceAll("\\s+", "");
    }
}
