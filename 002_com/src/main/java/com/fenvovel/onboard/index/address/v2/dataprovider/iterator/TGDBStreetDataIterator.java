package com.fenvovel.onboard.index.address.v2.dataprovider.iterator;

import com.fenvovel.onboard.db.dao.TgModelDao;
import com.fenvovel.onboard.db.dao.old.TnGeoAddressDao;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;

public class TGDBStreetDataIterator extends StreetDataIterator {
    public TGDBStreetDataIterator(IndexingContext context) {
        super(context);
    }

    /**
     * Unlike StreetDataIterator, the TnGeo address DAO is used whether or not DOOR areas exist. A
     * construction failure prints and returns null.
     */
    @Override
    public TgModelDao<TgStreet> getDao() {
        try {
            return new TnGeoAddressDao(context, TnGeoAddressTableMode.COMPACT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public TgModelDao<TgStreet> getDeltaDao() {
        try {
            return new TnGeoAddressDao(context, TnGeoAddressTableMode.INCREMENTAL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
