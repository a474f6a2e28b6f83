/*
 * Variant of DataProvider, selected through DataProvideFactory with ProvideType.UBER, that keeps
 * the same layer switch but returns the TGDB iterators backed by TnGeo DAOs; it overrides provide
 * completely, so none of the parent's iterator choices are reused.
 */
package com.fenvovel.onboard.index.address.v2.dataprovider;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.dataprovider.iterator.DataIterator;
import com.fenvovel.onboard.index.address.v2.dataprovider.iterator.TGDBAddressPointAndDoorRangeDataIterator;
import com.fenvovel.onboard.index.address.v2.dataprovider.iterator.TGDBAdminCenterDataIterator;
import com.fenvovel.onboard.index.address.v2.dataprovider.iterator.TGDBStreetDataIterator;

import org.apache.log4j.Logger;

public class UberDataProvider<T> extends DataProvider<T> {

    private final static Logger logger = Logger.getLogger(UberDataProvider.class);
    @Override
    public DataIterator provide(IndexingContext context) {
        IndexLayer layer = context.getArea().getLayer();
        DataIterator retDataIterator = null;
        switch(layer){
            case ADMIN:
                retDataIterator = new TGDBAdminCenterDataIterator(context);
                break;
            case DOOR:
                retDataIterator = new TGDBAddressPointAndDoorRangeDataIterator(context);
                break;
            case STREET:
                retDataIterator = new TGDBStreetDataIterator(context);
                break;
            default:
                logger.info("can not find correct DataIterator");
                break;
        }
        return retDataIterator;
    }
}
