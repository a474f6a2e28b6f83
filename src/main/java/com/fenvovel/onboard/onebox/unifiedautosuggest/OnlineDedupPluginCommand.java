/*
 * A flow step that passes the request, context and response wrappers unchanged to whichever plugin
 * the suggestion plugin service returns, so any deduplication happens in place inside that plugin.
 * Whether the step runs at all is decided in isSkipped from a global configuration flag, before
 * doExecute is called.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.plugin.SearchFlowPlugin;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.unifiedautosuggest.plugin.SuggestionPluginService;

/**
 * Runs the online dedup plugin, if one is registered, unless online grouping is disabled.
 */
public class OnlineDedupPluginCommand extends
    SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>
{

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
        throws SearchFlowException
    {
        // The plugin is looked up on every execution rather than held in a field; a null result
        // makes the step a no-op.
        SearchFlowPlugin plugin = SuggestionPluginService.getInstance().getOnlineDedupPlugin();
        if(plugin != null){
            plugin.execute(requestWrapper, contextWrapper, responseWrapper);
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        // The step is skipped only when the "online.grouping" flag reads false.
        if (!SearchConfig.getConf().getBoolean("online.grouping")) {
            return true;
        }
        return false;
    }
}
