/*
 * Calls StateTypeIdentifier.init at startup; it runs after the spell checker task and before
 * InitMiscComponents.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.query.knowledge.address.state.StateTypeIdentifier;

class InitStateTypeIdentifier extends InitTask{
    @Override
    protected void runTask() throws SearchFlowException {
        // to init stateTypeIdentifier
        StateTypeIdentifier.init();
    }
}
