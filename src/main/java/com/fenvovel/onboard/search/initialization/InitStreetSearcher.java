/*
 * Fetches the area street searcher through AreaStreetSearcherSingleton's getSingleton and discards
 * the reference, keeping only the call's side effects.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.singleton.AreaStreetSearcherSingleton;

class InitStreetSearcher extends InitTask {
    @Override
    protected void runTask() throws SearchFlowException {
        // to init area street searcher
        AreaStreetSearcherSingleton.getInstance().getSingleton();
    }
}
