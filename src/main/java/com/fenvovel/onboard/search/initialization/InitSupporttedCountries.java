/*
 * Fills AreaAddressSearcherFactory's supported-country set with lower-case ISO2 codes for the
 * countries in the init object's street area list, adding US when the current region is NA. It
 * runs second in the task list, right after GetNearbyCountries, and only adds entries, never
 * removing any.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.address.helper.IndexAreaConfigHelper;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class InitSupporttedCountries extends InitTask {

    @Override
    protected void runTask() throws SearchFlowException {
        ServiceFactoryInitializationObject serviceObject = ServiceFactory
                .getServiceInitObject();
        STimer.push("initSupportedCountrySet");
        // to init supported country set
        List<ACCountry> countries = IndexAreaConfigHelper
                .getACCountries(serviceObject.getStreetAreaList());
        Region region = Region.getCurrentRegion();
        // Region.NA is compared by identity; on a match, US is appended even if the list already
        // holds it.
        if (Region.NA == region) {
            // always support US in the NA region
            countries.add(ACCountry.US);
        }
        for (ACCountry country : countries) {
            // Codes are lower-cased, so an ISO2 name of "US" is stored as "us".
            AreaAddressSearcherFactory.getSupportedCountrySet().add(
                    StringUtils.lowerCase(country.getIso2Name()));
        }
        STimer.pop();
    }

}
