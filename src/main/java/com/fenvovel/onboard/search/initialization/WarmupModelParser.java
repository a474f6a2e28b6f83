/*
 * Warms up the query analyzer for the "model" schema. All work is skipped when no current region
 * is set, and the region is used only in the timing label.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onebox.parser.analyzer.unified.UnifiedAnalyzerHelper;

class WarmupModelParser extends InitTask {
    @Override
    protected void runTask() throws SearchFlowException {
        Region region = Region.getCurrentRegion();
        // With no region the task returns before the label is built, so the analyzer is never
        // fetched in that case.
        if(null == region) {
            return;
        }
        STimer.push("Schema: " + "model." + region.toString());
        // The returned analyzer is discarded; the lookup itself is the warm-up.
        UnifiedAnalyzerHelper.getQueryAnalyzer("model");
        STimer.pop();
    }
}
