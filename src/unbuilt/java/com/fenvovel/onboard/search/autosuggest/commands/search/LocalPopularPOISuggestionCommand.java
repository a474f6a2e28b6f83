/*
 * Fetches popular places near the user from the knowledge layer, converts them to suggestions with
 * tag query and label, and stores them under the nearby-popular-POI task with LOCAL_KNOWLEDGE as
 * the active command type. No admin-area branch exists: the query, user position, locale and
 * context languages define the lookup. A timeout is swallowed and leaves the context unchanged,
 * and other failures become SearchFlowException.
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

public class LocalPopularPOISuggestionCommand extends AbstractSuggestionSearchCommand {

	public LocalPopularPOISuggestionCommand(POISearcher poiSearcher) {
		super(poiSearcher);
	}

	@Override
	protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
			ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();
		String query = request.getQuery();
		
		double lat = request.getUserLat();
		double lon = request.getUserLon();
		
		// While true after the try block, the suggestion count is handed to the inherited
		// setSkipCache; only a timeout clears it.
		boolean skipCache = true;
		
		// Created outside the try block, so an exception from this constructor propagates
		// unwrapped.
		PopularPoiSuggestion popularPoiSuggestion = new PopularPoiSuggestion(query,
				new GeoCode(lat, lon), request.getLocale(), context.getLanguages());
		List<Suggestion> suggestions = null;
		try {
			suggestions = KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(popularPoiSuggestion.suggestNearbyPopularPoi());
			// Each suggestion gets its tag query and request-dependent label before the list is
			// published to the context.
			for (Suggestion suggestion : suggestions) {
				suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
				suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));
			}
			context.putSuggestionsForTaskType(getTaskType(), suggestions);
			context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
		} catch (TimeLimitingCollector.TimeExceededException e) {
			// On timeout suggestions stays null and nothing is stored or cached; the timeout is
			// only recorded as an empty timer span.
			skipCache = false;
			STimer.push("LocalPopularPOISuggestion query timed out!");
			STimer.pop();

		} catch (Exception e) {
			throw new SearchFlowException(e, e.getMessage());
		}
		
		// caching optimization
		if(skipCache){
			super.setSkipCache(CollectionUtils.size(suggestions), query, request, context);
		}
	}

	@Override
	protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
			ResponseWrapper<SuggestionResponse> responseWrapper) {
		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();
		
		// Gated by the policy's popular-category check.
		return !policy.runLocalPopularCategorySuggestionCommand(context, request);
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.KNOWLEDGE_SUGGESTION_NEARBY_POPULAR_POI;
	}

}
