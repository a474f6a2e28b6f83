/*
 * Lists the pieces a term string can be built from, each with a display name and a character
 * length used to slice term strings.
 */
package com.fenvovel.onboard.search.wordsuggestion.term;

/**
 * WordSuggestTermComponent describes every component type of an term item
 *
 */
public enum WSTermComponent {

    NAME("Name", Integer.MAX_VALUE),

    /**
     * Takes one digit from 1 to 3, or no characters when a name has more than three words.
     */
    WORD_COUNT("WordCount", 1),

    DELIMITER("Delimiter", 1),

    GEOHASH3("GeoHash3", 3),

    GEOHASH4("GeoHash4", 4),

    GEOHASH5("GeoHash5", 5),

    MASK("Mask", 1),

    BLANK("BLANK", 0);

    private final String name;

    private final int length;

    public String getName() {
        return name;
    }

    public int getLength() {
        return length;
    }

    WSTermComponent(String name, int length) {
        this.name = name;
        this.length = length;
    }
}
