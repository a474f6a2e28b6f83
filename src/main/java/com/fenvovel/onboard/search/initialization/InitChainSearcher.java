/*
 * Fetches the chain searcher through ChainSearcherSingleton and discards it; the list runs this
 * right after InitPoiSearcher.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.singleton.ChainSearcherSingleton;

class InitChainSearcher extends InitTask {
    @Override
    protected void runTask() throws SearchFlowException {
        ChainSearcherSingleton.getInstance().getSingleton();
    }
}
