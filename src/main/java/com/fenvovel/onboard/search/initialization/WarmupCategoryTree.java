/*
 * Reading the CategoryTree constant makes Java load and initialize CategoryTreeInstance, so the
 * STimer section measures that setup.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.places.category.CategoryTreeInstance;

class WarmupCategoryTree extends InitTask {
    @Override
    protected void runTask() throws SearchFlowException {
        // To warm up CategoryTreeInstance
        STimer.push("warmUp CategoryTreeInstance ");
        CategoryTreeInstance instance = CategoryTreeInstance.CategoryTree;
        STimer.pop();
    }
}
