/*
 * Supplies street records from TnGeo address tables, reading the COMPACT table through getDao and
 * the INCREMENTAL table through getDeltaDao; each DAO construction failure becomes an
 * IllegalStateException.
 */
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
     * construction failure is rethrown as an unchecked exception.
     */
    @Override
    public TgModelDao<TgStreet> getDao() {
        try {
            return new TnGeoAddressDao(context, TnGeoAddressTableMode.COMPACT);
        } catch (Exception e) {
            // Wrapping keeps the overridden factory free of checked exceptions while the original
            // cause stays attached.
            throw new IllegalStateException("Failed to create street address DAO", e);
        }
    }

    /**
     * Same DAO class as getDao, switched to INCREMENTAL table mode for delta builds.
     */
    @Override
    public TgModelDao<TgStreet> getDeltaDao() {
        try {
            return new TnGeoAddressDao(context, TnGeoAddressTableMode.INCREMENTAL);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to create incremental street address DAO", e);
        }
    }

}
