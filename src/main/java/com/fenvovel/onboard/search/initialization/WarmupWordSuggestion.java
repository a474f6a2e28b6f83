/*
 * Warms up word suggestion at the initial location from the service init object. It warms the
 * place, street and admin dictionary searchers in that order, then loads the CapitalList and
 * MetropolisUtils instances. Each step runs in its own labeled timing section. The task returns
 * before any of this when the init object or its location is missing or invalid.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.searchers.AdminDicSearcher;
import com.fenvovel.onboard.search.searchers.PoiDicSearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.searchers.StreetDicSearcher;
import com.fenvovel.onboard.search.wordsuggestion.util.CapitalList;
import com.fenvovel.onboard.search.wordsuggestion.util.MetropolisUtils;

class WarmupWordSuggestion extends InitTask {
    @Override
    protected void runTask() throws SearchFlowException {
        ServiceFactoryInitializationObject serviceFactoryInitializationObject =
                ServiceFactory.getServiceInitObject();
        if (null == serviceFactoryInitializationObject) {
            return;
        }

        GeoCode geoCode = serviceFactoryInitializationObject.getInitLoc();
        // This early return also skips the CapitalList and MetropolisUtils loads at the end, even
        // though they do not use geoCode.
        if (null == geoCode || geoCode.isInvalid()) {
            return;
        }

        // Dictionary searcher warm up.
        STimer.push("warmup place dictionary searcher");
        // The factory may return null here; the null check skips that searcher's warm-up, but the
        // pop below still closes the timing section. The street and admin steps follow the same
        // pattern.
        PoiDicSearcher poiDicSearcher = SearcherFactory.getPoiDicSearcher();
        if (null != poiDicSearcher) {
            poiDicSearcher.warmup(geoCode);
        }
        STimer.pop();

        STimer.push("warmup street dictionary searcher");
        StreetDicSearcher streetDicSearcher = SearcherFactory.getStreetDicSearcher();
        if (null != streetDicSearcher) {
            streetDicSearcher.warmup(geoCode);
        }
        STimer.pop();

        STimer.push("warmup admin dictionary searcher");
        AdminDicSearcher adminDicSearcher = SearcherFactory.getAdminDicSearcher();
        if (null != adminDicSearcher) {
            adminDicSearcher.warmup(geoCode);
        }
        STimer.pop();

        STimer.push("warmup capital list and metropolis utils");
        // Both instances are discarded; getInstance is called only for the loading it does.
        CapitalList.getInstance();
        MetropolisUtils.getInstance();
        STimer.pop();
    }
}
