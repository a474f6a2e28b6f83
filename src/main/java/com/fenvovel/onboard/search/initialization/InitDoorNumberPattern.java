/*
 * Calls DoorNumberPattern.initialize at startup; it sits after InitDisplayFormatter and before
 * InitSettingFactory in the list.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;

class InitDoorNumberPattern extends InitTask {

    @Override
    protected void runTask() throws SearchFlowException {
        // to init Patterns of door number
        DoorNumberPattern.initialize();
    }
}
