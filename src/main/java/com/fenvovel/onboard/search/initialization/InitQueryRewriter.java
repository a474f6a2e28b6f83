/*
 * Runs QueryRewriter.commonRewrite once on the sample term "coffee" with the nearby-country list
 * and discards the output; it is the last Init task before the Warmup tasks.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryRewriter;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.Arrays;

class InitQueryRewriter extends InitTask{

    @Override
    protected void runTask() throws SearchFlowException {
        // to warm up query rewrite 
        QueryRewriter.commonRewrite(Arrays.asList("coffee"), ServiceFactory.getServiceInitObject().getNearbyCountries());
    }

}
