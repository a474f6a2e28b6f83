/*
 * Full-build iterator over the admin view with no filter chain and no collector, so each value
 * from the DAO is returned unchanged.
 */
package com.fenvovel.onboard.index.address.v2.dataprovider.iterator;

import com.fenvovel.onboard.db.dao.TgModelDao;
import com.fenvovel.onboard.db.dao.impl.view.TgAdminViewDao;
import com.fenvovel.onboard.db.model.TgAdmin;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.filter.DataFilterChain;

public class AdminDataIterator extends TgModelDataIterator<TgAdmin> {

    public AdminDataIterator(IndexingContext context) {
        super(context);
    }

    public TgModelDao<TgAdmin> getDao() {
        return new TgAdminViewDao(context);
    }
    public DataFilterChain<TgAdmin> getFilter() { return null; }
    /**
     * With no delta DAO, an incremental context leaves this iterator holding a null DAO.
     */
    public TgModelDao<TgAdmin> getDeltaDao() {
        return null;
    }
}
