/*
 * Builds city-and-country suggestions. It queries an AdminSuggestion, created from the query, the
 * context's countries and the request, through suggestCityCountry, then converts the results and
 * sets each suggestion's tag query and label. The skip-cache decision is updated only when the
 * lookup finished within its time limit. The list always goes into the SuggestionContext under
 * KNOWLEDGE_SUGGESTION_CITY_COUNTRY, and the active command type becomes LOCAL_KNOWLEDGE. The
 * policy decides through isSkipSearch whether this command runs at all.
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
 * Handle city & country suggestion tasks.
 */
public class LocalCityCountrySuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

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
            // Conversion happens inside the try, so a timeout during either the lookup or the
            // conversion is handled by the same catch.
            sug.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(suggester.suggestCityCountry()));
        }
        catch (TimeLimitingCollector.TimeExceededException e) {
            // Only records that the query timed out; timedOut then steers the skip-cache step
            // below, and sug is still empty.
            STimer.push("LocalCityCountry query timed out!");
            timedOut = true;
            STimer.pop();
        }
        catch (Exception e) {
            // Failures other than a timeout end the command at once, so nothing is stored in the
            // context for this task type.
            throw new SearchFlowException(e, e.getMessage());
        }
        for (Suggestion s : sug) {
            // Each suggestion gets its tag query and label here; an empty list after a timeout
            // passes through untouched.
            s.setTagQuery(SuggestionQueryHelper.getTagQuery(s));
            s.setLabel(SuggestionQueryHelper.getLabel(req, s));
        }

        if (timedOut) {
            // a timed-out search leaves the skip-cache flag untouched
        }
        else {
            // Skip-cache is decided from how many suggestions were produced, e.g. 0 when the
            // lookup found nothing in time.
            setSkipCache(CollectionUtils.size(sug), query, req, cont);
        }
        cont.putSuggestionsForTaskType(getTaskType(), sug);
        // Set whether or not any suggestion was found.
        cont.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.KNOWLEDGE_SUGGESTION_CITY_COUNTRY;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> request, ContextWrapper<SuggestionContext> context,
            ResponseWrapper<SuggestionResponse> response) {
    	SuggestionRequest req = request.getRequest();
    	SuggestionContext cont = context.getContext();
        // Returns true, meaning skip, when the policy declines the city-country suggestion command
        // for this context and request.
        return !policy.runLocalCityCountrySuggestionCommand(cont, req);
    }

}
