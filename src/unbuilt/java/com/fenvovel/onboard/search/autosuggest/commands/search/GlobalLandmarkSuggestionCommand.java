/*
 * Fetches faraway national landmark suggestions from the knowledge API for the query, the user's
 * position, locale and context languages. doSearch converts the knowledge results to
 * auto-suggestions and gives each one a tag query and a label. It stores them under
 * KNOWLEDGE_SUGGESTION_FARAWAY_NATIONAL_LANDMARK and marks GLOBAL_KNOWLEDGE as the active command
 * type. A timeout is caught and traced rather than thrown, and it also stops the skip cache from
 * being set. Whether the command runs at all is left to the inherited policy.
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

public class GlobalLandmarkSuggestionCommand extends AbstractSuggestionSearchCommand {

	/**
	 * Hands the POI searcher to the superclass, which holds it for the shared command logic.
	 */
	public GlobalLandmarkSuggestionCommand(POISearcher poiSearcher) {
		super(poiSearcher);
	}

	@Override
	protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
			ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
			throws SearchFlowException {

		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();
		String query = request.getQuery();

		// Built for each request from the raw query, the user's coordinates as a GeoCode, the
		// request locale and the context languages.
		PopularPoiSuggestion farawayLandmarkSuggestionMgr = new PopularPoiSuggestion(query,
				new GeoCode(request.getUserLat(), request.getUserLon()), request.getLocale(), context.getLanguages());

		// Stays null when the knowledge query times out before assignment.
		List<Suggestion> landmarkSuggestions = null;
		// cleared when the knowledge query times out
		boolean finishInTime = true;
		try {
			// Opens a trace span around the knowledge call; the inner finally pops it even when
			// the call throws, so the timer stack stays balanced.
			STimer.push("GlobalLandmarkSuggestionCommand: search & retrieve");
			try {
				landmarkSuggestions = KnowledgeSuggestionToAutoSuggestion
						.toAutoSuggestion(farawayLandmarkSuggestionMgr.suggestFarawayLandmark());
			} finally {
				STimer.pop();
			}
			for (Suggestion r : landmarkSuggestions) {
				// Tag query and label are set on each suggestion before the list is stored, so
				// readers of the context see finished suggestions.
				r.setTagQuery(SuggestionQueryHelper.getTagQuery(r));
				r.setLabel(SuggestionQueryHelper.getLabel(request, r));
			}
			// put landmark job results in the context
			context.putSuggestionsForTaskType(getTaskType(), landmarkSuggestions);
			// Set only after a successful search, so a timeout or failure leaves the active
			// command type unchanged.
			context.setActiveCommandType(AutoSuggestCmdType.GLOBAL_KNOWLEDGE);
			
		} catch (TimeLimitingCollector.TimeExceededException tee) {
			// Pushing and popping at once leaves a named trace entry that records the timeout
			// without timing anything.
			STimer.push("GlobalLandmark query timed out!");
			// With the flag cleared, nothing is stored in the context and the skip cache below is
			// not set for this request.
			finishInTime=false;
			STimer.pop();
		} catch (Exception e) {
			// Errors other than a timeout abort the step as SearchFlowException.
			throw new SearchFlowException(e, e.getMessage());
		}

		// The skip cache is not set after a timeout, nor for China requests in SZM
		// whose query has at most three characters.
		if((!Region.is(Region.CN) ||!context.getLanguages().contains("SZM") ||query.length()>3) && finishInTime)
		{	setSkipCache(CollectionUtils.size(landmarkSuggestions), query, request, context);
		}
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.KNOWLEDGE_SUGGESTION_FARAWAY_NATIONAL_LANDMARK;
	}

	@Override
	protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
			ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();

		// Runs only when the inherited policy's runGlobalLandmarkSuggestionCommand approves this
		// context and request.
		return !policy.runGlobalLandmarkSuggestionCommand(context, request);
	}

}
