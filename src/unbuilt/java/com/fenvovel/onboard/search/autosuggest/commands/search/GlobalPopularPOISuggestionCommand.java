/*
 * Fetches faraway popular POI suggestions from the knowledge API using the query, the user's
 * coordinates, locale and context languages. doSearch converts the results to auto-suggestions and
 * fills in each tag query and label. It stores them under KNOWLEDGE_SUGGESTION_FARAWAY_POPULAR_POI
 * and sets GLOBAL as the active command type. A timeout leaves the context untouched, is written
 * to the trace, and prevents the skip cache from being set. The inherited policy decides whether
 * the command runs.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.autosuggest.KnowledgeSuggestionToAutoSuggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.PopularPoiSuggestion;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.TimeLimitingCollector;

public class GlobalPopularPOISuggestionCommand extends AbstractSuggestionSearchCommand {

	/**
	 * Passes the POI searcher up to the superclass.
	 */
	public GlobalPopularPOISuggestionCommand(POISearcher poiSearcher) {
		super(poiSearcher);
	}

	@Override
	protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
			ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
			throws SearchFlowException {

		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();
		String query = request.getQuery();
		// Cleared only on a knowledge timeout; it controls whether setSkipCache runs after the try
		// block.
		boolean finishInTime = true;
		
		// Built for each request, so nothing from the knowledge query is shared between calls.
		PopularPoiSuggestion farawayPopularPoiSuggestionMgr = new PopularPoiSuggestion(query,
				new GeoCode(request.getUserLat(), request.getUserLon()), request.getLocale(), context.getLanguages());

		// Left null if the knowledge call times out.
		List<Suggestion> popularPoiSuggestions = null;

		try {

			// No trace span surrounds this call, so its duration is not recorded separately.
			popularPoiSuggestions = KnowledgeSuggestionToAutoSuggestion
					.toAutoSuggestion(farawayPopularPoiSuggestionMgr.suggestFarawayPopularPoi());

			// Each suggestion gets its tag query and its request-dependent label before the list
			// is put into the context.
			for (Suggestion r : popularPoiSuggestions) {
				r.setTagQuery(SuggestionQueryHelper.getTagQuery(r));
				r.setLabel(SuggestionQueryHelper.getLabel(request, r));
			}

			// put GlobalPopularPOISuggestion job results in the context
			context.putSuggestionsForTaskType(getTaskType(), popularPoiSuggestions);
			
			// Reached only after the results are stored, so a timeout or error never changes the
			// active command type.
			context.setActiveCommandType(AutoSuggestCmdType.GLOBAL);
			
		} catch (TimeLimitingCollector.TimeExceededException tee) {
			// Clearing the flag here keeps setSkipCache from being called for this request.
			finishInTime=false;
			// A zero-length trace entry whose name records the timeout.
			STimer.push("GlobalPopularPOISuggestion query timed out!");
			STimer.pop();
		} catch (Exception e) {
			// Any error other than a timeout fails the step with the original message.
			throw new SearchFlowException(e, e.getMessage());
		}

		// the skip cache is only set when the query finished in time
		if(finishInTime)
		{
			setSkipCache(CollectionUtils.size(popularPoiSuggestions), query, request, context);
		}
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.KNOWLEDGE_SUGGESTION_FARAWAY_POPULAR_POI;
	}

	@Override
	protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
			ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();

		// The decision comes from the policy's runGlobalPopularCategorySuggestionCommand for this
		// context and request.
		return !policy.runGlobalPopularCategorySuggestionCommand(context, request);
	}

	
}
