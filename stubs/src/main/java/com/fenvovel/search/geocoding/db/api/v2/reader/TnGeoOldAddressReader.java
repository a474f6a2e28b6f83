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
import java.util.Locale;

/**
 * Reads address rows from schema.iso3_addr_compact[_incremental]; with levels (admin level names
 * such as L6), only rows that have names at one of those levels.
 */
public class TnGeoOldAddressReader extends TnGeoObjectReader {
    protected List<String> levels;

    public TnGeoOldAddressReader(String schema, TnGeoCountry country, Connection conn, List<String> levels,
            TnGeoAddressTableMode tableMode, TnGeoProduct product) {
        super(schema, country, conn, tableMode, product);
        this.levels = levels;
    }

    public TnGeoOldAddressReader(String schema, TnGeoCountry country, Connection conn, TnGeoProduct product) {
        this(schema, country, conn, null, TnGeoAddressTableMode.COMPACT, product);
    }

    @Override
    protected String statement() {
        String sql = "select * from " + tableName(TnGeoAddressTableMode.INCREMENTAL.equals(tableMode) ? "addr_compact_incremental" : "addr_compact");
        if (levels != null && !levels.isEmpty()) {
            StringBuilder where = new StringBuilder();
            for (String level : levels) {
                if (!level.matches("[A-Za-z0-9_]+")) {
                    continue;
                }
                where.append(where.length() == 0 ? " where " : " or ");
                where.append(level.toLowerCase(Locale.ROOT)).append(" is not null");
            }
            sql += where;
        }
        return sql;
    }

    @Override
    protected ITnGeoObjRetriever getRetriever() {
        return new TnGeoXStreetRetriever(tableMode, country);
    }
}
