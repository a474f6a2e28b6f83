/*
 * Door-layer iterator that reads address points and door ranges from a TnGeo DAO instead of the
 * database views, keeping the parent's street filters and door statistics collector;
 * TgModelDataIterator calls getDao for full builds and getDeltaDao for incremental ones.
 */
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
     * Reads the compact TnGeo table. A construction failure is rethrown as an unchecked exception
     * with the original cause.
     */
    @Override
    public TgModelDao<TgStreet> getDao() {
        try {
            return new TnGeoAddressPointAndRangeDao(this.context, TnGeoAddressTableMode.COMPACT);

        } catch (Exception e) {
            throw new IllegalStateException("Could not create compact address point and range DAO", e);
        }
    }

    @Override
    public TgModelDao<TgStreet> getDeltaDao() {
        // Same DAO class as getDao but in INCREMENTAL table mode; any exception from its
        // construction surfaces as IllegalStateException while the iterator is being built.
        try {
            return new TnGeoAddressPointAndRangeDao(context, TnGeoAddressTableMode.INCREMENTAL);
        } catch (Exception e) {
            throw new IllegalStateException("Could not create incremental address point and range DAO", e);
        }

    }
}
