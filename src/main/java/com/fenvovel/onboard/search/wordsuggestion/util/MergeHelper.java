/*
 * Declares an empty public class that has no fields, methods or behaviour.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

public class MergeHelper {
}
