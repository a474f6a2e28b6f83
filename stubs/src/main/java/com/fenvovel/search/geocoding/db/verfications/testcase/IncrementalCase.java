// Stand-in for the geocoding DB verification library (com.fenvovel.search.geocoding.db.verfications),
// which no registry serves: test cases read from the incremental compact address tables in PostgreSQL.
package com.fenvovel.search.geocoding.db.verfications.testcase;

import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateStatus;

/** One changed address row: where it lies, how it changed, and the field's old and new value. */
public class IncrementalCase {
    private final String country;
    private final String state;
    private final TnGeoUpdateStatus flag;
    private final String field;
    private final long id;
    private final String oldValue;
    private final String newValue;

    public IncrementalCase(String country, String state, TnGeoUpdateStatus flag, String field, long id, String oldValue,
            String newValue) {
        this.country = country;
        this.state = state;
        this.flag = flag;
        this.field = field;
        this.id = id;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public TnGeoUpdateStatus getFlag() {
        return flag;
    }

    public String getField() {
        return field;
    }

    public long getId() {
        return id;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }
}
