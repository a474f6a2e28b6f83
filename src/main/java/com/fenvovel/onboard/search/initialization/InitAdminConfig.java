/*
 * Queries AdminConfigurationHelper's singleton once for the US "city" flag and discards the
 * boolean, so only the side effects of the call remain.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;

class InitAdminConfig extends InitTask {
    @Override
    protected void runTask() throws SearchFlowException {
        // to init admin configuration
        AdminConfigurationHelper.getInstance().isEnable(ACCountry.US, "city");
    }
}
