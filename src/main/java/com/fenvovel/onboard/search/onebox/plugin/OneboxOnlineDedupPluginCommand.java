/*
 * Runs the online dedup step of the onebox search flow by handing the request, context and
 * response wrappers to the plugin registered for the DEDUP_ONLINE feature. isSkipped answers true
 * unless the search configuration flag online.grouping is set. When no plugin is registered,
 * doExecute returns without touching the wrappers.
 */
package com.fenvovel.onboard.search.onebox.plugin;

import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.plugin.SearchFlowPlugin;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;

/**
 * The command to invoke plugin dedup.
 * 
 */
public class OneboxOnlineDedupPluginCommand extends SearchFlowCommand<OneboxRequest,OneboxContext,OneboxResponse>{

    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper, ResponseWrapper<OneboxResponse> responseWrapper)
                    throws SearchFlowException
    {
        // The lookup goes through the OneboxPluginService singleton and takes the first entry of
        // the sorted plugin set for DEDUP_ONLINE, or null when that set is empty.
        SearchFlowPlugin<OneboxRequest, OneboxContext, OneboxResponse, OneboxPluggableFeature> onlineDedupPlugin = OneboxPluginSearchUtil.getOnlineDedupPlugin();
        // A missing plugin makes this step a no-op rather than an error, so the flow carries on
        // with whatever the earlier commands produced.
        if(onlineDedupPlugin == null){
            return;
        }
        onlineDedupPlugin.execute(requestWrapper, contextWrapper, responseWrapper);
    }
    
    @Override
    protected boolean isSkipped(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
         ResponseWrapper<OneboxResponse> responseWrapper) {
        // The result is the inverse of the online.grouping flag: a false flag means skip, and a
        // true flag means the plugin lookup in doExecute runs.
        if (!SearchConfig.getConf()
                .getBoolean("online.grouping")) {
            return true;
        } else {
            return false;
        }
    }

}
