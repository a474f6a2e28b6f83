// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tgdb;

/** Name types: official (ON), alternative (AN) and route number (RN). */
public enum TGDBNameType {
    ON, AN, RN;

    /** Case-insensitive; unknown or null text gives AN. */
    public static TGDBNameType parse(String text) {
        if (text != null) {
            for (TGDBNameType t : values()) {
                if (t.name().equalsIgnoreCase(text.trim())) {
                    return t;
                }
            }
        }
        return AN;
    }
}
