package com.fenvovel.onboard.index.address.v2.dataprovider.iterator;

import com.fenvovel.onboard.db.dao.TgModelDao;
import com.fenvovel.onboard.db.dao.old.TnGeoAddressPointAndRangeDao;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;

public class TGDBAddressPointAndDoorRangeDataIterator extends AddressPointAndDoorRangeDataIterator {
    public TGDBAddressPointAndDoorRangeDataIterator(IndexingContext context) {
        super(context);
    }

    /**
     * Reads the compact TnGeo table. A construction failure is printed and null is returned, and
     * that null becomes the iterator's DAO.
     */
    @Override
    public TgModelDao<TgStreet> getDao() {
        try {
            return new TnGeoAddressPointAndRangeDao(this.context, TnGeoAddressTableMode.COMPACT);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Incremental builds read the INCREMENTAL table mode instead of COMPACT.
     */
    @Override
    public TgModelDao<TgStreet> getDeltaDao() {
        try {
            return new TnGeoAddressPointAndRangeDao(context, TnGeoAddressTableMode.INCREMENTAL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }
}
