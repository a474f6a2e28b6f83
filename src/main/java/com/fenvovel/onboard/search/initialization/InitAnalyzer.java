/*
 * Calls UnifiedAnalyzerHelper.initAnalyzer; the task list runs it after InitAdminConfig and well
 * before WarmupAnalyzer.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;

class InitAnalyzer extends InitTask {
    @Override
    protected void runTask() throws SearchFlowException {
        // to init analyzer
        UnifiedAnalyzerHelper.initAnalyzer();
    }
}
