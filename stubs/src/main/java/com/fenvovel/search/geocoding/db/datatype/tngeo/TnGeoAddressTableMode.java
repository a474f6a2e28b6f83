// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tngeo;

/** Which tables are read: the full compact tables or their incremental (changed rows) twins. */
public enum TnGeoAddressTableMode {
    COMPACT, INCREMENTAL
}
