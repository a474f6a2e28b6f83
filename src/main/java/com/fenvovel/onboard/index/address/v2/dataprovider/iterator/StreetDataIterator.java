/*
 * Iterates TgStreet records for the street layer, choosing between a plain street view and a
 * street-with-point view depending on whether any door-layer index areas are configured. Each
 * record goes through a filter chain built from a license filter and a street config filter, and
 * is then handed to the shared door statistics collector. Door-layer subclasses replace only the
 * DAO getters and keep this filter chain and collector.
 */
package com.fenvovel.onboard.index.address.v2.dataprovider.iterator;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtil;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer;
import com.fenvovel.onboard.db.dao.TgModelDao;
import com.fenvovel.onboard.db.dao.impl.view.TgStreetViewDao;
import com.fenvovel.onboard.db.dao.impl.view.TgStreetWithPointViewDao;
import com.fenvovel.onboard.db.dao.impl.view.delta.TgStreetDeltaViewDao;
import com.fenvovel.onboard.db.dao.impl.view.delta.TgStreetWithPointDeltaViewDao;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.collector.StatisticsCollector;
import com.fenvovel.onboard.index.address.v2.collector.StatisticsCollectorFactory;
import com.fenvovel.onboard.index.address.v2.filter.DataFilterChain;
import com.fenvovel.onboard.index.address.v2.filter.LicenseDataFilter;
import com.fenvovel.onboard.index.address.v2.filter.StreetConfigDataFilter;

import org.apache.commons.collections4.CollectionUtils;

public class StreetDataIterator extends TgModelDataIterator<TgStreet> {
    public StreetDataIterator(IndexingContext context) {
        super(context);
    }

    @Override
    public TgModelDao<TgStreet> getDao() {
        // Example: if getIndexAreaByIndexLayer(DOOR) returns a null or empty collection, a full
        // build reads TgStreetWithPointViewDao; with at least one door area it reads
        // TgStreetViewDao.
        return hasSplitDoorIndex() ? new TgStreetViewDao(context) : new TgStreetWithPointViewDao(context);
    }

    @Override
    public TgModelDao<TgStreet> getDeltaDao() {
        return hasSplitDoorIndex() ? new TgStreetDeltaViewDao(context) : new TgStreetWithPointDeltaViewDao(context);
    }

    @Override
    public DataFilterChain<TgStreet> getFilter() {
        DataFilterChain<TgStreet> chain = new DataFilterChain();
        chain.addFilter(new LicenseDataFilter<TgStreet>()).addFilter(new StreetConfigDataFilter());
        return chain;
    }

    @Override
    public StatisticsCollector getCollector() {

        // Returns the singleton's shared instance, so this iterator and its subclasses all report
        // to one collector object.
        return StatisticsCollectorFactory.getInstance().getDoorStatisticsCollector();
    }

    private boolean hasSplitDoorIndex(){
        if(CollectionUtils.isEmpty(IndexAreaUtil.getInstance().getIndexAreaByIndexLayer(IndexLayer.DOOR))){
            return false;
        }else{
            return true;
        }
    }
}
