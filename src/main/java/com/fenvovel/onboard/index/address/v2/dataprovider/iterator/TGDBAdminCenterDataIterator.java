/*
 * Admin-center iterator backed by TnGeoAdminDao, in COMPACT mode for full builds and INCREMENTAL
 * mode for delta builds, keeping the parent's license and config filter chain. It reads a single
 * phase only, because it supplies no hierarchy combination source.
 */
package com.fenvovel.onboard.index.address.v2.dataprovider.iterator;

import com.fenvovel.onboard.db.dao.TgModelDao;
import com.fenvovel.onboard.db.dao.impl.view.TgHierarchyCombinationViewDao;
import com.fenvovel.onboard.db.dao.old.TnGeoAdminDao;
import com.fenvovel.onboard.db.model.TgAdminCenter;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;

public class TGDBAdminCenterDataIterator extends AdminCenterDataIterator {

    public TGDBAdminCenterDataIterator(IndexingContext context) {
        super(context);
    }

    /**
     * Uses the compact/incremental TnGeo split of the other TGDB iterators. A construction failure
     * is rethrown.
     */
    @Override
    public TgModelDao<TgAdminCenter> getDao() {
        try {
            return new TnGeoAdminDao(context, TnGeoAddressTableMode.COMPACT);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public TgModelDao<TgAdminCenter> getDeltaDao() {
        try {
            return new TnGeoAdminDao(context, TnGeoAddressTableMode.INCREMENTAL);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public TgHierarchyCombinationViewDao getHierarchyCombinationDao() {
        return null;
    }

    @Override
    public TgHierarchyCombinationViewDao getHierarchyCombinationDeltaDao() {
        return null;
    }
}
