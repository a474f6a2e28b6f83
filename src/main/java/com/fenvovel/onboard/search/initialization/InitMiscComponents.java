/*
 * Obtains the AdaptiveRadiusConfig singleton and drops the reference; only the getInstance call at
 * startup is wanted.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.config.AdaptiveRadiusConfig;

class InitMiscComponents extends InitTask{
    @Override
    protected void runTask() throws SearchFlowException {
        // to init adaptive radius configuration
        AdaptiveRadiusConfig.getInstance();
    }
}
