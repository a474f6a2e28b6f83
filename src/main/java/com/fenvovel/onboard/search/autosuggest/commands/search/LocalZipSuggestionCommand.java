/*
 * Suggests ZIP codes near the user through AdminSuggestion.suggestNearbyZip. The AdminSuggestion
 * is built from the context's query expansion set, the context's countries and the request. The
 * results are converted to autosuggest suggestions, given tag queries and labels, and stored under
 * KNOWLEDGE_SUGGESTION_NEARBY_ZIP with LOCAL_KNOWLEDGE as the active command type. A Lucene
 * time-limit exception leaves the list empty and skips setSkipCache, while any other exception
 * becomes SearchFlowException.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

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
import com.fenvovel.query.knowledge.api.autosuggest.AdminSuggestion;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.TimeLimitingCollector;

public class LocalZipSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {
	@Override
	protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
			ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
					throws SearchFlowException {
		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();
		String query = request.getQuery();
		double userLat = request.getUserLat();
		double userLon = request.getUserLon();
		AdminSuggestion adminSuggestion = new AdminSuggestion(context.getQueryExpansionSetForAddressSearch(),
				context.getCountries(), request);
		List<Suggestion> suggestions = new ArrayList<>();
		// Cleared only on timeout, so skip-cache is decided only from a finished search.
		boolean needCache = true;
		try {
			//Find zip according to lat and lon
			STimer.push("Suggest NearbyZip ");
			List<com.fenvovel.query.knowledge.api.autosuggest.KnowledgeSuggestion> suggestionsTmp;
			// The finally block pops the timer even when suggestNearbyZip throws, the timeout
			// included. This keeps the trace stack balanced before the outer catch pushes its own
			// entry.
			try {
				suggestionsTmp = adminSuggestion.suggestNearbyZip();
			} finally {
				STimer.pop();
			}

			STimer.push("KnowledgeSuggestionToAutoSuggestion in LocalZipSuggestionCommand");
			// Results are added to the initial list, so after a timeout the list is still empty
			// rather than null.
			suggestions.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(suggestionsTmp));
			STimer.pop();
		} catch (TimeLimitingCollector.TimeExceededException timeOut) {
			// The timeout is recorded as a trace entry without timing any work.
			STimer.push("LocalZipSuggestion timed out!");
			needCache = false;
			STimer.pop();
		} catch (Exception e) {
			throw new SearchFlowException(e, e.getMessage());
		}

		// Tag query and label are set for each suggestion. With no results the loop does nothing.
		for (Suggestion suggestion : suggestions) {
			suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
			suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));
		}

		if(needCache)
			setSkipCache(CollectionUtils.size(suggestions), query, request, context);


		// The list is stored even when it is empty, as it is after a timeout.
		context.putSuggestionsForTaskType(getTaskType(), suggestions);


		// The active type is set to LOCAL_KNOWLEDGE on both the normal and the timeout paths.
		context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
	}

	@Override
	protected TaskType getTaskType() {
		return TaskType.KNOWLEDGE_SUGGESTION_NEARBY_ZIP;
	}

	@Override
	protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
			ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();
		// Runs only when the policy allows nearby ZIP suggestions for this context and request.
		return !policy.runLocalZipSuggestion(context, request);
	}
}
