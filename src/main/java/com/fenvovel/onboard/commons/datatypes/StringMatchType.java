package com.fenvovel.onboard.commons.datatypes;

/**
 * A class to encode the different kinds of string matching being used all across
 * this library.
 *
 */
public enum StringMatchType
{
    /**
     * Declaration order fixes ordinal() and compareTo, so reordering constants changes both.
     */
    MISMATCH,
    EXACT,
    PREFIX,
    SUFFIX,
    CASE_INSENSITIVE_EXACT,
    CASE_INSENSITIVE_PREFIX,
    CASE_INSENSITIVE_SUFFIX, 
    ACCENT_INSENSITIVE_EXACT,
    ACCENT_INSENSITIVE_PREFIX,
    ACCENT_INSENSITIVE_SUFFIX
}
