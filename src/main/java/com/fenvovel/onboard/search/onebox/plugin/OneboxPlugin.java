package com.fenvovel.onboard.search.onebox.plugin;

import com.fenvovel.onboard.commons.searchprocess.plugin.SearchFlowPlugin;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;

/**
 * The plugin base class in onebox service.
 * 
 */
public abstract class OneboxPlugin extends SearchFlowPlugin<OneboxRequest, OneboxContext, OneboxResponse, OneboxPluggableFeature> {

}
