/*
 * Runs first: calls getNearbyCountries on the ServiceFactory init object and discards the list
 * that later tasks read again. Returns quietly when no init object is set.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

class GetNearbyCountries extends InitTask {
    @Override
    protected void runTask() throws SearchFlowException {
        ServiceFactoryInitializationObject serviceObject = ServiceFactory.getServiceInitObject();
        if (null == serviceObject) {
            return;
        }
        serviceObject.getNearbyCountries();
    }
}
