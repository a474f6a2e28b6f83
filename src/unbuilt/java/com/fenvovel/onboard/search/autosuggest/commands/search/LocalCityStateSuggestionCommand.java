/*
 * Builds city-and-state suggestions. It calls AdminSuggestion.suggestCityState with the query, the
 * context's countries and the request, then converts the hits to Suggestion objects. Each hit gets
 * a tag query and a label from SuggestionQueryHelper. A timed-out lookup is logged through STimer
 * and still produces an empty result list, while other errors stop the flow. Results are stored in
 * the context under KNOWLEDGE_SUGGESTION_CITY_STATE, the active command type is set to
 * LOCAL_KNOWLEDGE, and the policy controls skipping.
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
 * Handle city & state suggestion tasks.
 */
public class LocalCityStateSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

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
            // If the time limit is hit, the exception escapes before addAll runs, so the list
            // stays empty.
            sug.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(suggester.suggestCityState()));
        }
        catch (TimeLimitingCollector.TimeExceededException e) {
            // The timeout is recorded as a trace entry and the flag is set; the method continues
            // instead of failing.
            STimer.push("LocalCityState  timed out!");
            timedOut = true;
            STimer.pop();
        }
        catch (Exception e) {
            // Keeps the original exception as the cause and reuses its message.
            throw new SearchFlowException(e, e.getMessage());
        }
        
        // Labels are built from the request as well as the suggestion itself.
        for (Suggestion s : sug) {
            s.setTagQuery(SuggestionQueryHelper.getTagQuery(s));
            s.setLabel(SuggestionQueryHelper.getLabel(req, s));
        }

        if (timedOut) {
            // a timed-out search leaves the skip-cache flag untouched
        }
        else {
            // Only reached when the lookup completed, so a timeout never counts as zero results
            // for caching.
            setSkipCache(CollectionUtils.size(sug), query, req, cont);
        }
        // Filed under KNOWLEDGE_SUGGESTION_CITY_STATE even if empty.
        cont.putSuggestionsForTaskType(getTaskType(), sug);
        cont.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.KNOWLEDGE_SUGGESTION_CITY_STATE;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> request, ContextWrapper<SuggestionContext> context,
            ResponseWrapper<SuggestionResponse> response) {
    	SuggestionRequest req = request.getRequest();
    	SuggestionContext cont = context.getContext();
        // Skipping is the negation of the policy's city-state decision.
        return !policy.runLocalCityStateCommand(cont, req);
    }

}
