/*
 * Reads the rows of the superclass's older address query for one country and appends ORDER BY
 * hilbert_key. Rows then come back in Hilbert-key order, like the other Hilbert readers here.
 */
package com.fenvovel.onboard.index.address.reader;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoOldAddressReader;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;

import java.sql.Connection;
import java.util.List;

import org.apache.log4j.Logger;

public class HilbertTnGeoSubLocalityReader extends TnGeoOldAddressReader {
    private static Logger logger = Logger.getLogger(HilbertTnGeoSubLocalityReader.class);

    public HilbertTnGeoSubLocalityReader(String schema, ACCountry country, Connection conn, List<String> levels, TnGeoAddressTableMode tableMode, TnGeoProduct product)
    {
        super(schema, TnGeoCountry.parse(country.getIso3Name()), conn, levels, tableMode, product);
    }

    public HilbertTnGeoSubLocalityReader(String schema, ACCountry country, Connection conn, TnGeoProduct product)
    {
        super(schema, TnGeoCountry.parse(country.getIso3Name()), conn, product);
    }

    @Override
    protected String statement() {
        String sql = super.statement();
        // The superclass statement must end where an ORDER BY clause can follow.
        sql += " order by hilbert_key";
        return sql;
    }
}
