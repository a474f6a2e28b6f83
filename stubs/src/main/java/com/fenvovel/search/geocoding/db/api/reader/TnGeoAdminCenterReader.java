// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.api.reader;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.retrieve.ITnGeoObjRetriever;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoAdminCenterRetriever;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;

/** Reads the admin centers of one type of a country from schema.iso3_admin_center_compact. */
public class TnGeoAdminCenterReader extends TnGeoObjectReader {
    private final TnGeoAdminType adminType;

    public TnGeoAdminCenterReader(String schema, ACCountry country, Connection conn, TnGeoAdminType adminType) {
        super(schema, country, conn, TnGeoAddressTableMode.COMPACT);
        this.adminType = adminType;
    }

    @Override
    protected String statement() {
        return "select * from " + tableName("admin_center_compact") + " where type = ? order by hilbert_key";
    }

    @Override
    protected List<Object> parameters() {
        return Collections.<Object>singletonList(adminType.name());
    }

    @Override
    protected ITnGeoObjRetriever getRetriever() {
        return new TnGeoAdminCenterRetriever(tableMode);
    }
}
