// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.retrieve;

import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Reads a row of an admin center table (the shared columns plus type). */
public class TnGeoAdminCenterRetriever extends AbstractTnGeoRetriever {

    public TnGeoAdminCenterRetriever(TnGeoAddressTableMode tableMode) {
        super(tableMode);
    }

    @Override
    public TnGeoAdminCenterRecord retrieve(ResultSet resultSet) throws RecordParsingException, StumblingException {
        TnGeoAdminCenterRecord record = new TnGeoAdminCenterRecord();
        fill(record, resultSet);
        try {
            if (has(resultSet, "type")) {
                record.setAdminType(TnGeoAdminType.parse(resultSet.getString("type")));
            }
        } catch (SQLException e) {
            throw new RecordParsingException("Can't read the type: " + e.getMessage(), e);
        }
        return record;
    }
}
