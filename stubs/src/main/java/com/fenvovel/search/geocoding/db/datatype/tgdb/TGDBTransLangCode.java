// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tgdb;

/** Transliteration schemes of translated names. PYN is pinyin. */
public enum TGDBTransLangCode {
    UNKNOWN, PYN, ZYN, WGL, LAT;

    /** Parses a name (any case) or an ordinal; unknown or null text gives UNKNOWN. */
    public static TGDBTransLangCode parse(String text) {
        if (text == null) {
            return UNKNOWN;
        }
        String t = text.trim();
        for (TGDBTransLangCode c : values()) {
            if (c.name().equalsIgnoreCase(t)) {
                return c;
            }
        }
        try {
            int ordinal = Integer.parseInt(t);
            if (ordinal >= 0 && ordinal < values().length) {
                return values()[ordinal];
            }
        } catch (NumberFormatException e) {
            // not a number
        }
        return UNKNOWN;
    }
}
