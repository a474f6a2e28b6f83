// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A row of an admin center table: an admin area's center, names, hierarchy and boundary. */
public class TnGeoAdminCenterRecord extends TnGeoObject {
    private final Map<String, List<String>> fields = new LinkedHashMap<>();

    /** Keeps an extra column value read with the row. */
    public void addField(String name, String value) {
        fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    public Map<String, List<String>> getFields() {
        return fields;
    }
}
