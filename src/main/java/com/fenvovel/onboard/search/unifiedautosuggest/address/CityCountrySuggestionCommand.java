/*
 * Produces city-and-country admin suggestions in the GLOBAL scope. generateSuggestions builds an
 * AdminSuggestion from the context's address query-expansion set, its countries and the request.
 * It converts the city and country results into autosuggest Suggestion objects, fills in each
 * one's tag query and label, and passes the list to the base class's generateCandidates. A
 * time-limit overrun is recorded in the trace and leaves the list empty; any other exception is
 * rethrown as SearchFlowException.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.autosuggest.KnowledgeSuggestionToAutoSuggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractAdminSuggestionCommand;
import com.fenvovel.query.knowledge.api.autosuggest.AdminSuggestion;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TimeLimitingCollector;

public class CityCountrySuggestionCommand extends AbstractAdminSuggestionCommand {

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                                                    ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // The admin lookup is driven by the context's address query expansion and country list,
        // not by a Lucene query from getQuery.
        AdminSuggestion adminSuggestion = new AdminSuggestion(context.getQueryExpansionSetForAddressSearch(), context.getCountries(), request);
        List<Suggestion> suggestions = new ArrayList<>();
        try {
            // Results are added only if both the lookup and the conversion finish; a failure in
            // either leaves the list empty.
            suggestions.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(adminSuggestion.suggestCityCountry()));
        } catch (TimeLimitingCollector.TimeExceededException e) {
            // The push is followed at once by a pop, leaving a marker in the trace. Processing
            // continues with zero suggestions instead of failing the request.
            STimer.push("LocalCityCountry query timed out!");
            STimer.pop();
        } catch (Exception e) {
            // Wraps the failure with its message and original cause, stopping this command's flow.
            throw new SearchFlowException(e, e.getMessage());
        }
        //set tag query and label of each suggestion
        for (Suggestion sug : suggestions) {
            String tagQuery = SuggestionQueryHelper.getTagQuery(sug);
            sug.setTagQuery(tagQuery);
            String label = SuggestionQueryHelper.getLabel(request, sug);
            sug.setLabel(label);
        }

        return generateCandidates(request, suggestions);
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.KNOWLEDGE_SUGGESTION_CITY_COUNTRY;
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                             ResponseWrapper<SuggestionResponse> responseWrapper) throws IOException, QueryBuildFaildException, ParseException {
        // No Lucene query is built for this command; results come from AdminSuggestion in
        // generateSuggestions.
        return null;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType() {
        return SuggestionScopeType.GLOBAL;
    }

    @Override
    protected boolean shouldSkipCache() {
        // Returning false means results of this command are not excluded from caching.
        return false;
    }

    @Override
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context) {
        // Reports a recall size of 0, as this command does not recall through the Lucene query
        // path.
        return 0;
    }
}
