// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.retrieve;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoXStreetRecord;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a row of a compact address table. Besides the shared columns, xstreet holds the
 * street_names hstores of the crossing streets joined by '^'; each becomes a cross-street record.
 */
public class TnGeoXStreetRetriever extends AbstractTnGeoRetriever {
    protected TnGeoCountry country;

    public TnGeoXStreetRetriever(TnGeoAddressTableMode tableMode) {
        super(tableMode);
    }

    public TnGeoXStreetRetriever(TnGeoAddressTableMode tableMode, TnGeoCountry country) {
        super(tableMode);
        this.country = country;
    }

    @Override
    public TnGeoAddressRecord retrieve(ResultSet resultSet) throws RecordParsingException, StumblingException {
        TnGeoAddressRecord record = new TnGeoAddressRecord();
        fill(record, resultSet);
        record.setCountry(country);
        try {
            if (has(resultSet, "street_names") && record.getOfficialNames().isEmpty()) {
                record.setOfficialNames(toNames(new PGHStore(resultSet.getString("street_names")), TGDBNameType.ON));
            }
            if (has(resultSet, "xstreet")) {
                String xstreet = resultSet.getString("xstreet");
                if (xstreet != null && !xstreet.isEmpty()) {
                    for (String part : xstreet.split("\\^")) {
                        TnGeoXStreetRecord x = new TnGeoXStreetRecord();
                        for (TGDBAttributeName name : toNames(new PGHStore(part), TGDBNameType.ON)) {
                            x.getOfficialNames().add(name);
                        }
                        record.getxStreetRecords().add(x);
                    }
                }
            }
        } catch (SQLException e) {
            throw new RecordParsingException("Can't read the street names: " + e.getMessage(), e);
        }
        return record;
    }
}
