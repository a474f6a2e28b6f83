/*
 * Lists the parts a dictionary term can be built from, each with a fixed character width; NAME
 * carries Integer.MAX_VALUE because TermGenerator replaces its width for each term, and UNKNOWN
 * takes up no characters.
 */
package com.fenvovel.onboard.search.knowledge.geodict.term;

import org.apache.commons.lang.StringUtils;

public enum TermComponent {
    UNKNOWN("unknown", 0),
    NAME("name", Integer.MAX_VALUE),
    WORD_COUNT("word_count", 1),
    DELIMITER("delimiter", 1),
    GEOHASH3("geohash3", 3),
    GEOHASH4("geohash4", 4),
    GEOHASH5("geogash5", 5),
    GEOHASH6("geogash6", 6),
    GEOHASH7("geogash7", 7),
    MASK("mask", 1);

    private final String name;
    private final int length;

    public static TermComponent fromString(String str) {
        String token = StringUtils.upperCase(StringUtils.trim(str));
        TermComponent component = null;

        try {
            // valueOf matches the constant names, not the name fields, so " geohash5 " resolves to
            // GEOHASH5; any other non-null text falls back to UNKNOWN.
            component = TermComponent.valueOf(token);
        } catch (IllegalArgumentException ignore) {
        }

        return null == component ? UNKNOWN : component;
    }

    public String toString() {
        // E.g. GEOHASH3 prints as "geohash3:3".
        return getName() + ":" + String.valueOf(length);
    }

    public String getName() {
        return this.name;
    }

    public int getLength() {
        return this.length;
    }

    public boolean isGeohash() {
        return equals(GEOHASH3) || equals(GEOHASH4)
                || equals(GEOHASH5) || equals(GEOHASH6)
                || equals(GEOHASH7);
    }

    private TermComponent(String name, int length) {
        this.name = name;
        this.length = length;
    }
}
