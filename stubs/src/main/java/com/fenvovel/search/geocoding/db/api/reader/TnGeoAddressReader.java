// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.api.reader;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.retrieve.ITnGeoObjRetriever;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoXStreetRetriever;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;

/**
 * Reads the streets of a country, or of one state (rows whose L2 names hold it), from
 * schema.iso3_addr_compact[_incremental], in hilbert_key order.
 */
public class TnGeoAddressReader extends TnGeoObjectReader {
    private final String state;

    public TnGeoAddressReader(String schema, ACCountry country, Connection conn) {
        this(schema, country, conn, null, TnGeoAddressTableMode.COMPACT);
    }

    public TnGeoAddressReader(String schema, ACCountry country, Connection conn, String state) {
        this(schema, country, conn, state, TnGeoAddressTableMode.COMPACT);
    }

    public TnGeoAddressReader(String schema, ACCountry country, Connection conn, String state, TnGeoAddressTableMode tableMode) {
        super(schema, country, conn, tableMode);
        this.state = state;
    }

    @Override
    protected String statement() {
        String sql = "select * from " + tableName(TnGeoAddressTableMode.INCREMENTAL.equals(tableMode) ? "addr_compact_incremental" : "addr_compact");
        if (state != null && !state.isEmpty()) {
            sql += " where exist(l2, ?)";
        }
        return sql + " order by hilbert_key";
    }

    @Override
    protected List<Object> parameters() {
        return state != null && !state.isEmpty() ? Collections.<Object>singletonList(state) : Collections.emptyList();
    }

    @Override
    protected ITnGeoObjRetriever getRetriever() {
        return new TnGeoXStreetRetriever(tableMode, country);
    }
}
