// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tngeo;

/** Change status of a row of an incremental table. */
public enum TnGeoUpdateStatus {
    ADDED("A"), DELETED("D"), MODIFIED("U");

    private final String value;

    TnGeoUpdateStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Parses a name or a one-letter value, any case; null or unknown text gives null. */
    public static TnGeoUpdateStatus parse(String text) {
        if (text != null) {
            for (TnGeoUpdateStatus s : values()) {
                if (s.name().equalsIgnoreCase(text.trim()) || s.value.equalsIgnoreCase(text.trim())) {
                    return s;
                }
            }
        }
        return null;
    }
}
