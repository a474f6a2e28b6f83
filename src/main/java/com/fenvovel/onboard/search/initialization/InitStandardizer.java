/*
 * Initializes StdCacheManager for the nearby countries, passing the de-duplicated set both as a
 * list and as a set, then fetches the manager instance, all inside one timed STimer section.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.ArrayList;
import java.util.HashSet;

public class InitStandardizer extends InitTask {
    @Override
    protected void runTask() throws SearchFlowException { 
        // To init geocoder standardizer
        STimer.push("initGeoCoderStandardizer");
        // The HashSet drops repeated countries, so the list built from it holds each country once,
        // in no fixed order.
        HashSet<ACCountry> neededCountrySet = new HashSet<ACCountry>(ServiceFactory.getServiceInitObject().getNearbyCountries());
        StdCacheManager.initialize(new ArrayList<ACCountry>(neededCountrySet),
                neededCountrySet);
        // Fetched only after initialize has been given the country data.
        StdCacheManager.getInstance();
        STimer.pop();
    }
}
