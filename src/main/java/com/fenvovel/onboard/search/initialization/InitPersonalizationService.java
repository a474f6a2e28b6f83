/*
 * Installs a PersonalizationService on ServiceFactory when the init object enables embedded
 * personalization. A user-profile service already registered on ServiceFactory is preferred.
 * Failing that, the user-insight service is wrapped in an EmbeddedUserProfileRetriverService, but
 * only if it reports itself enabled. With no init object, or the flag off, nothing is set.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.personalization.PersonalizationService;
import com.fenvovel.search.user.insight.service.EmbeddedUserProfileRetriverService;
import com.fenvovel.search.user.insight.service.UserProfileRetriverService;

class InitPersonalizationService extends InitTask {
  
    @Override
    protected void runTask() throws SearchFlowException {
        
        ServiceFactoryInitializationObject serviceObject = ServiceFactory.getServiceInitObject();
        if (null == serviceObject) {
            return;
        }
        if (serviceObject.isEnableEmbeddedPersonalization()) {
            UserProfileRetriverService upService = ServiceFactory.getUserProfileService();
            if (upService != null) {
                ServiceFactory.setPersonalizationService(new PersonalizationService(upService));
            } else { // embedded service
                // This reads the insight service's enabled state, and the list runs this task
                // before InitUserInsightService, which calls initialize on that service.
                if (ServiceFactory.getUserInsightService().getIsEnabled()) {
                    ServiceFactory.setPersonalizationService(new PersonalizationService(
                            new EmbeddedUserProfileRetriverService(ServiceFactory.getUserInsightService())));
                    // Trace note for the embedded choice; the first branch adds none.
                    STimer.put("P13N", "Init personalizationService with EmbeddedUserProfileRetriverService");
                }
            }
        }
        
    }

}
