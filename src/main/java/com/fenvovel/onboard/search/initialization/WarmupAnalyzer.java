/*
 * Calls UnifiedAnalyzerHelper.warmupAnalyzer; it is listed after InitAnalyzer, which calls
 * initAnalyzer on the same helper earlier.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;

class WarmupAnalyzer extends InitTask {
    @Override
    protected void runTask() throws SearchFlowException {
        // to warm up analyzer
        UnifiedAnalyzerHelper.warmupAnalyzer();
    }
}
