// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tngeo;

/**
 * Admin levels: L1 country, L2 state, L3 county, L4 city, L5 locality, L6 sub locality, L7
 * neighbourhood. The display level, lowercased, names the hstore column that holds the level's
 * names in the compact tables. A sub level (L5_1 is sub level 1 of L5) marks a name that the
 * vendor files below the main level; the main levels have sub level 0.
 */
public enum TnGeoAdminLevel {
    L1, L2, L3, L4, L5, L6, L7, L4_1, L4_2, L4_3, L4_4, L5_1, L5_2, L5_3, L5_4, L5_5, L6_1, L6_2, L7_1;

    /** The number after '_', or 0 for a main level. */
    public int getSubLevel() {
        int at = name().indexOf('_');
        return at < 0 ? 0 : Integer.parseInt(name().substring(at + 1));
    }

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
