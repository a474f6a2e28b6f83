/*
 * Takes an address record parsed by TnGeoXStreetRetriever from the current ResultSet row, sets a
 * country on it, and sorts its city, locality and state name lists by the display level of each
 * entry's admin level. It uses the same comparator and in-place sorting as
 * SortedTnGeoAdminCenterRetriever.
 */
package com.fenvovel.onboard.index.address.retriever;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoXStreetRetriever;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.Comparator;

public class SortedTnGeoXStreetRetriever extends TnGeoXStreetRetriever
{

    public SortedTnGeoXStreetRetriever(TnGeoAddressTableMode tableMode, TnGeoCountry country)
    {
        super(tableMode, country);
    }

    @Override
    public TnGeoAddressRecord retrieve(ResultSet resultSet) throws RecordParsingException, StumblingException
    {
        TnGeoAddressRecord result = super.retrieve(resultSet);
        // country is not declared in this class, so this is the field inherited from
        // TnGeoXStreetRetriever.
        result.setCountry(country);
        Comparator<TnGeoAdminRecord> c = new Comparator<TnGeoAdminRecord>()
        {
            @Override
            public int compare(TnGeoAdminRecord o1, TnGeoAdminRecord o2)
            {
                return o1.getAdminLevel().getDisplayLevel().compareTo(o2.getAdminLevel().getDisplayLevel());
            }
        };
        // The lists are sorted in place. The stable sort keeps entries with equal display levels
        // in the order the parent produced.
        Collections.sort(result.getCityNames(), c);
        Collections.sort(result.getLocality(), c);
        Collections.sort(result.getStateNames(), c);
        return result;
    }
}
