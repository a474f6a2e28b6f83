// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.api.reader;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;

import java.sql.Connection;

/** First-version reader API: the country is given as an ACCountry. */
public abstract class TnGeoObjectReader extends com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoObjectReader {

    protected TnGeoObjectReader(String schema, ACCountry country, Connection conn, TnGeoAddressTableMode tableMode) {
        super(schema, TnGeoCountry.parse(country.getIso3Name()), conn, tableMode, null);
    }
}
