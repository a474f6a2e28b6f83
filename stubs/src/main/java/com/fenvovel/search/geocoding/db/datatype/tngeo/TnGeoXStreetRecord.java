// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;

import java.util.ArrayList;
import java.util.List;

/** The names of a street that crosses the one being read. */
public class TnGeoXStreetRecord {
    private final List<TGDBAttributeName> officialNames = new ArrayList<>();
    private final List<TGDBAttributeName> alternativeNames = new ArrayList<>();

    public List<TGDBAttributeName> getOfficialNames() {
        return officialNames;
    }

    public List<TGDBAttributeName> getAlternativeNames() {
        return alternativeNames;
    }
}
