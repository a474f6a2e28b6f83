/*
 * Hands every caller the one GlobalPatternValidator instance, created once when the class loads.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.util;

public class PatternValidatorFactory {

    private static PatternValidator global = new GlobalPatternValidator();

    public static PatternValidator getPatternValidator() {
        return global;
    }
}
