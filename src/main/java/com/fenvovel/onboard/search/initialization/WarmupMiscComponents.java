/*
 * A warm-up task whose runTask body is empty, so running it has no effect.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;

public class WarmupMiscComponents extends InitTask {
    @Override
    protected void runTask() throws SearchFlowException {
    }
}
