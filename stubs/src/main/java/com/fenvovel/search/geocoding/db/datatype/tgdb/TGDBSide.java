// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tgdb;

/** Side of a link. */
public enum TGDBSide {
    LEFT, RIGHT, BOTH, UNKNOWN;

    public static TGDBSide parse(String text) {
        if (text != null) {
            String t = text.trim().toUpperCase(java.util.Locale.ROOT);
            if (t.equals("L") || t.equals("LEFT")) return LEFT;
            if (t.equals("R") || t.equals("RIGHT")) return RIGHT;
            if (t.equals("B") || t.equals("BOTH")) return BOTH;
        }
        return UNKNOWN;
    }
}
