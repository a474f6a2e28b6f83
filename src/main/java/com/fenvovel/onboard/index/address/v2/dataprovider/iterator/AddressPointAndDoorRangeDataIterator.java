/*
 * Door-layer iterator that reuses StreetDataIterator's filter chain and door statistics collector
 * but reads TgStreet records from the address point and range views rather than the street views.
 */
package com.fenvovel.onboard.index.address.v2.dataprovider.iterator;

import com.fenvovel.onboard.db.dao.TgModelDao;
import com.fenvovel.onboard.db.dao.impl.view.TgAddressPointAndRangeViewDao;
import com.fenvovel.onboard.db.dao.impl.view.delta.TgAddressPointAndRangeDeltaViewDao;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.index.address.v2.IndexingContext;

/*
add address point & door range for door index only.
 */
public class AddressPointAndDoorRangeDataIterator extends StreetDataIterator {

    public AddressPointAndDoorRangeDataIterator(IndexingContext context) {
        super(context);
    }

    @Override
    public TgModelDao<TgStreet> getDao() {
        return new TgAddressPointAndRangeViewDao(context);
    }

    @Override
    public TgModelDao<TgStreet> getDeltaDao() {
        return new TgAddressPointAndRangeDeltaViewDao(context);
    }
}
