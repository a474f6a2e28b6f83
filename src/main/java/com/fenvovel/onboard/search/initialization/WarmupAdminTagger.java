/*
 * Times one call to AdminCandidateGenerateHelper.getTokens with the sample text "test" and a null
 * second argument, discarding the tokens so only the call's side effects remain.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;

class WarmupAdminTagger extends InitTask {
    @Override
    protected void runTask() throws SearchFlowException {
        // To warm up AdminCandidateGenerateHelper
        STimer.push("AdminCandidateGenerateHelper.getTokens");
        AdminCandidateGenerateHelper.getTokens("test", null);
        STimer.pop();
    }
}
