// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tngeo;

/**
 * Admin levels: L1 country, L2 state, L3 county, L4 city, L5 locality, L6 sub locality, L7
 * neighbourhood. The display level, lowercased, names the hstore column that holds the level's
 * names in the compact tables.
 */
public enum TnGeoAdminLevel {
    L1, L2, L3, L4, L5, L6, L7;

    public String getDisplayLevel() {
        return name();
    }

    public String getValue() {
        return name();
    }

    public static TnGeoAdminLevel parse(String text) {
        if (text != null) {
            for (TnGeoAdminLevel l : values()) {
                if (l.name().equalsIgnoreCase(text.trim())) {
                    return l;
                }
            }
        }
        return null;
    }
}
