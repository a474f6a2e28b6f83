/*
 * Builds administrative-area suggestions from AdminSuggestion for the query and the context's
 * countries. A query with no numeric term gets top and nearby cities, then falls back to
 * city+state and then city+country only while the list is still empty. A query with a numeric term
 * gets nearby zips and nearby cities with zip instead. Every result gets a tag query and label and
 * is stored under KNOWLEDGE_ADMIN_SUGGESTION, with LOCAL_KNOWLEDGE as the active command type. A
 * Lucene time-limit exception keeps whatever was gathered and skips only the cache decision; any
 * other exception becomes a SearchFlowException.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.StringFuncs;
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

/**
 * @description Retrieve Admin Suggestions
 */
public class KnowledgeAdminSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext>
            contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        String query = request.getQuery();
        double lat = request.getUserLat();
        double lon = request.getUserLon();

        // This is built outside the try block, so an exception from the constructor is not turned
        // into a SearchFlowException.
        AdminSuggestion as = new AdminSuggestion(query, context.getCountries(), request);
        List<Suggestion> suggestions = new ArrayList<>();
        // Stays true unless the search runs out of time. It controls only whether the cache
        // decision runs.
        boolean success = true;
        try {
            // The two branches below test opposite values of this flag, so exactly one of them
            // runs.
            boolean numericQuery = StringFuncs.hasQueryTermNumeric(query);

            if (!numericQuery) {
                //First search top cities and nearby cities
                suggestions = KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(as.suggestTopCity());
                suggestions.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(as.suggestNearbyCity()));

                //Then fall back to city+state and city+country suggestions if nothing found.
                if (suggestions.size() == 0) {
                    suggestions.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(as.suggestCityState()));
                }
                // This check runs after the city+state fallback, so city+country is queried only
                // when top, nearby and city+state all came back empty.
                if (suggestions.size() == 0) {
                    suggestions.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(as.suggestCityCountry()));
                }
            }

            if (numericQuery) {
                suggestions.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(as.suggestNearbyZip()));
                suggestions.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(as.suggestNearbyCityWithZip
                        ()));
            }
        } catch (TimeLimitingCollector.TimeExceededException e) {
            // After a timeout the list holds whatever was gathered before it. If the timeout came
            // during suggestTopCity, that is still the empty starting list; if it came during
            // suggestNearbyCity, it is the top-city results.
            System.out.println("KnowledgeAdminCommand query timed out!");
            success = false;
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
        for (Suggestion suggestion : suggestions) {
            suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
            suggestion.setLabel(SuggestionQueryHelper.getLabel(request, suggestion));
        }
        // After a timeout the result count is incomplete, so it is not used for the cache
        // decision.
        if (success) {
            setSkipCache(CollectionUtils.size(suggestions), query, request, context);
        }
        // Results are stored even after a timeout, so the flow still receives any partial
        // suggestions.
        context.putSuggestionsForTaskType(getTaskType(), suggestions);
        context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
    }


    @Override
    protected TaskType getTaskType() {
        return TaskType.KNOWLEDGE_ADMIN_SUGGESTION;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext>
            contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // The policy answers whether to run, so its result is negated to mean "skip".
        return !policy.runKnowledgeAdminCommand(context,request);
    }


}
