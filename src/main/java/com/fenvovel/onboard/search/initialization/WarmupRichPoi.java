/*
 * Calls the static warmUp of MichelinAttributeConverter and then WCityAttributeConverter, passing
 * nothing between them; an exception from the first skips the second.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.MichelinAttributeConverter;
import com.fenvovel.onboard.commons.utils.WCityAttributeConverter;

class WarmupRichPoi extends InitTask {
    @Override
    protected void runTask() throws SearchFlowException {
        MichelinAttributeConverter.warmUp();
        WCityAttributeConverter.warmUp();
    }
}
