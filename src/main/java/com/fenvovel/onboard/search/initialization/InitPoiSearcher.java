/*
 * Calls PoiSearcherSingleton.getInstance for its side effects at startup and keeps no reference.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.singleton.PoiSearcherSingleton;

class InitPoiSearcher extends InitTask {
    
    @Override
    protected void runTask() throws SearchFlowException {

        PoiSearcherSingleton.getInstance();
    }

}
