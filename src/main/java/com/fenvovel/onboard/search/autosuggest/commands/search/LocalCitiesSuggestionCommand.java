/*
 * Looks up cities near the user for autosuggest and records them in the shared SuggestionContext.
 * doSearch builds an AdminSuggestion from the context's address query expansion set, its countries
 * and the request, then turns its nearby-city results into Suggestion objects and gives each one a
 * tag query and label. A timeout is absorbed with an empty list, but other errors abort the
 * command. The result is stored under getTaskType(), and LOCAL_KNOWLEDGE becomes the active
 * command type. isSkipSearch leaves the decision to run to the policy.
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

/**
 * Suggests cities near the user through AdminSuggestion and stores them under
 * KNOWLEDGE_SUGGESTION_NEARBY_CITY.
 */
public class LocalCitiesSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> parentRequest, ContextWrapper<SuggestionContext> shardContext, ResponseWrapper<SuggestionResponse> response) throws SearchFlowException {

        SuggestionRequest suggestionRequest = parentRequest.getRequest();
        SuggestionContext context = shardContext.getContext();
        String query = suggestionRequest.getQuery();

        double lat = suggestionRequest.getUserLat();
        double lon = suggestionRequest.getUserLon();

        AdminSuggestion adminSuggestion = new AdminSuggestion(context.getQueryExpansionSetForAddressSearch(), context.getCountries(), suggestionRequest);

        List<Suggestion> nearbyCities = new ArrayList<>();
        // Stays true unless the lookup times out, so a timed-out result is never passed to
        // setSkipCache.
        boolean skip = true;
        try {
            STimer.push("LocalCitiesSuggestionCommand: " + query);
            List cities;
            try {
                // The raw list returned here is handed unchanged to the converter below.
                cities = adminSuggestion.suggestNearbyCity();
            } finally {
                // The pop sits in a finally so that the push above is always matched, even when
                // the lookup throws, including on a timeout.
                STimer.pop();
            }

            STimer.push("KnowledgeSuggestionToAutoSuggestion in LocalCitiesSuggestionCommand");
            // addAll only runs after the whole conversion succeeds, so a timeout or error leaves
            // nearbyCities empty rather than partly filled.
            nearbyCities.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(cities));
            STimer.pop();

        } catch (TimeLimitingCollector.TimeExceededException e) {
            // This push and pop pair only leaves a marker in the trace that the lookup ran out of
            // time.
            STimer.push("LocalCitiesSuggestionCommand  timed out!");
            skip = false;
            STimer.pop();
        } catch (Exception e) {

            // Any other failure aborts the command before anything is stored.
            throw new SearchFlowException(e, e.getMessage());

        }

        // Set tag query and label
        for (Suggestion suggestion : nearbyCities) {
            // Also runs after a timeout, over an empty list.
            suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
            suggestion.setLabel(SuggestionQueryHelper.getLabel(suggestionRequest, suggestion));
        }

        if (skip) {
            // CollectionUtils.size counts the collected suggestions, so zero is passed when no
            // city was found.
            setSkipCache(CollectionUtils.size(nearbyCities), query, suggestionRequest, context);
        }

        // Stored and marked active even when empty.
        context.putSuggestionsForTaskType(getTaskType(), nearbyCities);
        // Overwrites whatever command type was active before, even when no city was found.
        context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
    }

    @Override
    protected TaskType getTaskType() {
        // This key is also used in doSearch when the suggestions are stored in the context.
        return TaskType.KNOWLEDGE_SUGGESTION_NEARBY_CITY;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> parentRequest, ContextWrapper<SuggestionContext> shardContext, ResponseWrapper<SuggestionResponse> response) {
        SuggestionRequest request = parentRequest.getRequest();
        SuggestionContext context = shardContext.getContext();
        // Returns the negation of the policy check, so the search runs only when the policy allows
        // local cities for this context and request.
        if (!policy.runLocalCitiesCommand(context, request)) {
            return true;
        }
        return false;
    }
}
