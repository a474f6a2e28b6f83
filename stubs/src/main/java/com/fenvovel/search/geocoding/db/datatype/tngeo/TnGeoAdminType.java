// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tngeo;

/** Types of admin center rows; the name is the value kept in the type column. */
public enum TnGeoAdminType {
    COUNTRY, STATE, CAPITAL_AS_STATE, ALL_STATE, COUNTY, CITY, SALVAGE_CITY, ALL_CITY, LOCALITY, SALVAGE_LOCALITY,
    ALL_LOCALITY, NEIGHBOURHOOD, POSTAL_CODE, FULL_POSTAL_CODE, FULL_POSTAL_CODE_LAT, ALL_POSTAL_CODE, UNKNOWN;

    /** The value kept in the type column: the constant's name. */
    public String getValue() {
        return name();
    }

    /** Case-insensitive; null or unknown text gives UNKNOWN. */
    public static TnGeoAdminType parse(String text) {
        if (text != null) {
            for (TnGeoAdminType t : values()) {
                if (t.name().equalsIgnoreCase(text.trim())) {
                    return t;
                }
            }
        }
        return UNKNOWN;
    }
}
