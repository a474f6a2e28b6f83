/*
 * Takes an admin-center record parsed by the parent retriever from the current ResultSet row, sets
 * the configured country on it, and reorders its city, locality and state name lists. Entries are
 * ordered by the display level of each entry's admin level.
 */
package com.fenvovel.onboard.index.address.retriever;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoAdminCenterRetriever;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.Comparator;

public class SortedTnGeoAdminCenterRetriever extends TnGeoAdminCenterRetriever
{

    /**
     * Country set on each retrieved record. The one-argument constructor leaves it null, and
     * retrieve then passes null to setCountry.
     */
    private TnGeoCountry country;

    public SortedTnGeoAdminCenterRetriever(TnGeoAddressTableMode tableMode)
    {
        super(tableMode);
    }

    public SortedTnGeoAdminCenterRetriever(TnGeoAddressTableMode tableMode, TnGeoCountry country)
    {
        super(tableMode);
        this.country = country;
    }

    @Override
    public TnGeoAdminCenterRecord retrieve(ResultSet resultSet) throws RecordParsingException, StumblingException
    {
        TnGeoAdminCenterRecord result = super.retrieve(resultSet);
        result.setCountry(country);
        // Compares display levels with compareTo. Collections.sort is stable, so entries with
        // equal levels keep the order the parent retriever produced.
        Comparator<TnGeoAdminRecord> c = new Comparator<TnGeoAdminRecord>()
        {
            @Override
            public int compare(TnGeoAdminRecord o1, TnGeoAdminRecord o2)
            {
                return o1.getAdminLevel().getDisplayLevel().compareTo(o2.getAdminLevel().getDisplayLevel());
            }
        };
        // Each list is sorted in place as returned by its getter, so the record itself is
        // reordered and each getter must return a modifiable list.
        Collections.sort(result.getCityNames(), c);
        Collections.sort(result.getLocality(), c);
        Collections.sort(result.getStateNames(), c);
        return result;
    }
}
