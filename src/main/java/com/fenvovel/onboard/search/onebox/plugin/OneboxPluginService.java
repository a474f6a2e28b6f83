package com.fenvovel.onboard.search.onebox.plugin;

import com.fenvovel.onboard.commons.searchprocess.plugin.SearchFlowPluginService;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;

/**
 * The plugin service entity for onebox service.
 * 
 */
public class OneboxPluginService extends SearchFlowPluginService<OneboxRequest, OneboxContext, OneboxResponse, OneboxPluggableFeature>{
    
    /**
     * the singleton for onebox plugin service.
     * 
     * @return the singleton instance
     */
    public static OneboxPluginService getInstance() {
        return OneboxPluginServiceLazyHolder.INSTANCE;
    }

    /**
     * Initialization-on-demand holder: INSTANCE is created when getInstance first runs. JVM class
     * initialization makes that creation happen once, even under concurrent calls.
     */
    private static class OneboxPluginServiceLazyHolder {
        private static final OneboxPluginService INSTANCE = new OneboxPluginService();
    }

}
