/*
 * Marks ServiceFactory initialized; as the final list entry it runs only after all other tasks
 * succeed.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

class SetInitializedFlag extends InitTask {
    @Override
    protected void runTask() throws SearchFlowException {
        ServiceFactory.setInitialized();
    }

}
