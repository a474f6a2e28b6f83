// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.api.v2.reader;

import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.retrieve.ITnGeoObjRetriever;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoXStreetRetriever;

import java.sql.Connection;
import java.util.List;

/** Reads streets with their crossing streets from schema.iso3_addr_compact[_incremental]. */
public class TnGeoXStreetReader extends TnGeoObjectReader {
    protected List<String> levels;

    public TnGeoXStreetReader(String schema, TnGeoCountry country, Connection conn, List<String> levels,
            TnGeoAddressTableMode tableMode, TnGeoProduct product) {
        super(schema, country, conn, tableMode, product);
        this.levels = levels;
    }

    public TnGeoXStreetReader(String schema, TnGeoCountry country, Connection conn, TnGeoProduct product) {
        this(schema, country, conn, null, TnGeoAddressTableMode.COMPACT, product);
    }

    @Override
    protected String statement() {
        return "select * from " + tableName(TnGeoAddressTableMode.INCREMENTAL.equals(tableMode) ? "addr_compact_incremental" : "addr_compact");
    }

    @Override
    protected ITnGeoObjRetriever getRetriever() {
        return new TnGeoXStreetRetriever(tableMode, country);
    }
}
