/*
 * Chooses a database-view DataIterator for the layer of the context's area: ADMIN, DOOR and STREET
 * each get their own iterator class, and each iterator builds its DAO as soon as it is
 * constructed.
 */
package com.fenvovel.onboard.index.address.v2.dataprovider;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.dataprovider.iterator.AddressPointAndDoorRangeDataIterator;
import com.fenvovel.onboard.index.address.v2.dataprovider.iterator.AdminCenterDataIterator;
import com.fenvovel.onboard.index.address.v2.dataprovider.iterator.DataIterator;
import com.fenvovel.onboard.index.address.v2.dataprovider.iterator.StreetDataIterator;

import org.apache.log4j.Logger;

/**
 * Holds no instance state, so the single instance kept by DataProvideFactory can serve every call.
 */
public class DataProvider<T> implements RawDataProvider<T> {

    private final static Logger logger = Logger.getLogger(DataIterator.class);
    @Override
    public DataIterator provide(IndexingContext context) {
        IndexLayer layer = context.getArea().getLayer();
        DataIterator retDataIterator = null;
        switch(layer){
            case ADMIN:
                retDataIterator = new AdminCenterDataIterator(context);
                break;
            case DOOR:
                retDataIterator = new AddressPointAndDoorRangeDataIterator(context);
                break;
            case STREET:
                retDataIterator = new StreetDataIterator(context);
                break;
            default:
                logger.info("can not find correct DataIterator");
                break;
        }
        return retDataIterator;
    }
}
