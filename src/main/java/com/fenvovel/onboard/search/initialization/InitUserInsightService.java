/*
 * Initializes the user-insight service from the init object's database path when either embedded
 * personalization or embedded recent suggestion is enabled, timing the call with STimer. With no
 * init object, or both flags off, it does nothing.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

class InitUserInsightService extends InitTask{
    @Override
    protected void runTask() throws SearchFlowException {
        ServiceFactoryInitializationObject serviceObject = ServiceFactory.getServiceInitObject();
        if (null == serviceObject) {
            return;
        }
        if (serviceObject.isEnableEmbeddedPersonalization() || serviceObject.isEnableEmbeddedRecentSuggestion()) {
            STimer.push("initUserInsightService");
            // In the list this runs just after InitPersonalizationService.
            ServiceFactory.getUserInsightService().initialize(serviceObject.getDbPath());
            STimer.pop();
        }
    }
}
