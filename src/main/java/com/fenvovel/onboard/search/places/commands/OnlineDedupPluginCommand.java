/*
 * Runs the online dedup plugin as a step of the place search flow, only while the configuration's
 * online.grouping flag is on. isSkipped reads that boolean from SearchConfig before each run.
 * doExecute then looks up the plugin through PlacePluginSearchUtil and hands it the same request,
 * context and response wrappers, so whatever the plugin changes is what later steps read.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.plugin.SearchFlowPlugin;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.PlacePluginSearchUtil;
import com.fenvovel.onboard.search.places.plugin.PlacePluggableFeature;

public class OnlineDedupPluginCommand extends
        SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{
	@Override
	protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
		SearchFlowPlugin<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse, PlacePluggableFeature> plugin = PlacePluginSearchUtil.getOnlineDedupPlugin();
		// A missing plugin makes the step a no-op: the response and context stay unchanged and the
		// flow is not failed.
		if (null == plugin) {
			return;
		}

		plugin.execute(requestWrapper, contextWrapper, responseWrapper);
	}

	@Override
	protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
	{
		// skip unless online grouping is enabled in the configuration
		if (!SearchConfig.getConf().getBoolean("online.grouping"))
		{
			return true;
		}

		return false;
	}

}
