package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

class InitSettingFactory extends InitTask {

    /**
     * Both getters are called only to force loading; the returned map and list are discarded.
     */
    @Override
    protected void runTask() throws SearchFlowException {
        // init human tag map in onebox
        ServiceFactory.getSettingFactory().getOneboxSetting().getHumanTagMap();
        // init human tag regex list 
        ServiceFactory.getSettingFactory().getOneboxSetting().getHumanRegexList();
    }
}
