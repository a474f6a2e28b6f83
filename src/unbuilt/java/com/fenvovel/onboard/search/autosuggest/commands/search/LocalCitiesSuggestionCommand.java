/*
 * Builds nearby-city suggestions for an autosuggest request. It asks an AdminSuggestion, made from
 * the raw query, the context's countries and the request, for nearby cities, then converts the
 * results to Suggestion objects and gives each one a tag query and a label. The list is stored in
 * the shared SuggestionContext under this command's task type, and the context is marked
 * LOCAL_KNOWLEDGE. isSkipSearch lets the command run only when the policy allows the local-cities
 * command.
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
 * Handle nearby cities suggestion tasks.
 */
public class LocalCitiesSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> request, ContextWrapper<SuggestionContext> context,
            ResponseWrapper<SuggestionResponse> response) throws SearchFlowException {
        SuggestionRequest req = request.getRequest();
        SuggestionContext cont = context.getContext();
        String query = req.getQuery();
        double lat = req.getUserLat();
        double lon = req.getUserLon();
        boolean timedOut = false;

        AdminSuggestion suggester = new AdminSuggestion(query, cont.getCountries(), req);
        List<Suggestion> sug = new ArrayList<Suggestion>();

        try {
            // addAll's argument is evaluated before anything is added, so a timeout thrown while
            // suggesting or converting leaves sug empty rather than partly filled.
            sug.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(suggester.suggestNearbyCity()));
        }
        catch (TimeLimitingCollector.TimeExceededException e) {
            // The push/pop pair only leaves a trace marker and does not rethrow, so execution
            // carries on with an empty list.
            STimer.push("LocalCitiesSuggestionCommand  timed out!");
            timedOut = true;
            STimer.pop();
        }
        catch (Exception e) {
            // Every other exception, runtime ones included, becomes a SearchFlowException, so
            // callers see one failure type.
            throw new SearchFlowException(e, e.getMessage());
        }
        for (Suggestion s : sug) {
            s.setTagQuery(SuggestionQueryHelper.getTagQuery(s));
            s.setLabel(SuggestionQueryHelper.getLabel(req, s));
        }

        if (timedOut) {
            // a timed-out search leaves the skip-cache flag untouched
        }
        else {
            // Gets the count of decorated suggestions, e.g. 3 for three nearby cities; sug is
            // never null here.
            setSkipCache(CollectionUtils.size(sug), query, req, cont);
        }
        // Stored even when empty, so a timed-out run still records its task type with zero
        // suggestions.
        cont.putSuggestionsForTaskType(getTaskType(), sug);
        cont.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.KNOWLEDGE_SUGGESTION_NEARBY_CITY;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> request, ContextWrapper<SuggestionContext> context,
            ResponseWrapper<SuggestionResponse> response) {
    	SuggestionRequest req = request.getRequest();
    	SuggestionContext cont = context.getContext();
        // Inverted: the search is skipped exactly when the policy declines the local-cities
        // command.
        return !policy.runLocalCitiesCommand(cont, req);
    }

}
