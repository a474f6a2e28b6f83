/*
 * Suggests landmarks near the user and stores them under the nearby-national-landmark task. With
 * an admin area it asks the POI searcher for landmarks in that area. Without one it uses the
 * knowledge layer's nearby-landmark suggestions and fills in each suggestion's tag query and
 * label. A search timeout is swallowed, leaving the context without suggestions and the cache
 * untouched, while other failures become SearchFlowException.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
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

public class LocalLandmarkSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {
	
private static final int RECALL_SIZE = 5;
	public LocalLandmarkSuggestionCommand(POISearcher poiSearcher) {
		super(poiSearcher);
	}

	@Override
	protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
			ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();
		String query = request.getQuery();
		List<Suggestion> suggestions = null;
		List places = null;
		// Cleared on timeout or for short CN "SZM" queries; while still true, the suggestion count
		// goes to the inherited skip-cache logic after the try block.
		boolean needSetCache = true;
		double lat = request.getUserLat();
		double lon = request.getUserLon();
		try {
			PopularPoiSuggestion popularPoiSuggestion = new PopularPoiSuggestion(query, new GeoCode(lat, lon), request.getLocale(),
					context.getLanguages());
			if(context.getAdminArea() != null){
				STimer.push("LocalLandmarkSuggestionCommand: search with admin");
				// Passes the admin area and RECALL_SIZE (5) to the POI searcher, using the raw
				// query, which is not lowercased here.
				places = poiSearcher.suggestLandmark(query, null, context.getAdminArea(), context.getLanguages(), RECALL_SIZE);
				STimer.pop();
				
				STimer.push("LocalLandmarkSuggestionCommand: retrieve with admin");
				suggestions =  retrievePlacesSuggestions(request, places);
				STimer.pop();
			}else{
				STimer.push("LocalLandmarkSuggestionCommand: search & retrieve without admin");
				suggestions = KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(popularPoiSuggestion.suggestNearbyLandmark());
				STimer.pop();
				
				// Each converted suggestion gets its tag query, and a label that also depends on
				// the request, from SuggestionQueryHelper.
				for (Suggestion suggestion : suggestions) {
					suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
					suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));
				}
			}
			
				// Reached only when the search completes; on timeout the context gets neither
				// suggestions nor the LOCAL_KNOWLEDGE command type.
				context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
				context.putSuggestionsForTaskType(getTaskType(), suggestions);
		} catch (TimeLimitingCollector.TimeExceededException e) {
			needSetCache = false;
			STimer.push("LocalLandmark query timed out!");
			STimer.pop();
		} catch (Exception e) {
			throw new SearchFlowException(e, e.getMessage());
		}
		
		// Also runs after a timeout. For CN requests with the "SZM" language, a query of up to
		// three characters such as "abc" is never cached, while "abcd" may be.
		if (Region.is(Region.CN) && context.getLanguages().contains("SZM") && query.length() <= 3){
			needSetCache = false;
		}
		
		if (needSetCache){
			super.setSkipCache(CollectionUtils.size(suggestions), query, request, context);
		}
	}

	@Override
	protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
			ResponseWrapper<SuggestionResponse> responseWrapper) {
		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();
		
		return !policy.runLocalLandmarkSuggestionCommand(context, request);
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.KNOWLEDGE_SUGGESTION_NEARBY_NATIONAL_LANDMARK;
	}
	
}
