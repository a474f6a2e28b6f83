// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tngeo;

/** Geographic levels of a record. */
public enum TnGeoLevel {
    COUNTRY, STATE, COUNTY, CITY, LOCALITY, SUB_LOCALITY, NEIGHBOURHOOD, POSTAL_AREA, STREET
}
