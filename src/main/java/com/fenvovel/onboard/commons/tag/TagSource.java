/*
 * Names two suggestion sources, each with a short code.
 */
package com.fenvovel.onboard.commons.tag;

public enum TagSource {
    AutoSuggestion ("AS"),
    WordSuggestion ("WS");
    private String abbr;
    TagSource (String abbr) {
        this.abbr = abbr;
    }
    /**
     * Returns the code given at construction, "AS" or "WS".
     */
    public String getAbbrivation () {
        return abbr;
    }
}
