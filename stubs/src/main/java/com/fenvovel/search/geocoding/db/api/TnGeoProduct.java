// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.api;

/** Data products whose compact tables the readers read. */
public enum TnGeoProduct {
    DENALI, DENALI_P1, FACTUAL, FORD, NEWBERRY, NON_LIMITATION_PROD, YANGZI
}
