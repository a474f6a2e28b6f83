/*
 * Fills the city and country suggestions for a query. An AdminSuggestion built from the context's
 * address query expansions, its countries and the request is asked for matches, which are
 * converted to autosuggest suggestions and given a tag query and a label. The list, empty or not,
 * is stored under KNOWLEDGE_SUGGESTION_CITY_COUNTRY, and the active command type becomes
 * LOCAL_KNOWLEDGE. A timeout is absorbed and only withholds the setSkipCache call, while any other
 * failure is rethrown as SearchFlowException.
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

public class LocalCityCountrySuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> parentRequest, ContextWrapper<SuggestionContext> shardContext, ResponseWrapper<SuggestionResponse> response)
        throws SearchFlowException {
        SuggestionRequest suggestionRequest = parentRequest.getRequest();
        SuggestionContext suggestionContext = shardContext.getContext();

        String query = suggestionRequest.getQuery();
        AdminSuggestion adminSuggestion = new AdminSuggestion(suggestionContext.getQueryExpansionSetForAddressSearch(), suggestionContext.getCountries(), suggestionRequest);

        List<Suggestion> cityCountry = new ArrayList<>();
        // skip stays true unless the lookup times out, and it gates setSkipCache below.
        boolean skip = true;
        try {
            // addAll runs only after lookup and conversion both finish, so a timeout leaves
            // cityCountry empty.
            cityCountry.addAll(KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(adminSuggestion.suggestCityCountry()));
        } catch (TimeLimitingCollector.TimeExceededException e) {
            // The push and pop frame no work; together they only mark the timeout in the trace.
            STimer.push("LocalCityCountry query timed out!");

            skip = false;
            STimer.pop();
        } catch (Exception e) {

            throw new SearchFlowException(e, e.getMessage());

        }

        //set tag query and label
        for (Suggestion suggestion : cityCountry) {

            suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
            // Each label is built from the request together with the suggestion.
            suggestion.setLabel(SuggestionQueryHelper.getLabel(suggestionRequest, suggestion));
        }

        if (skip) {
            // Only a completed lookup reports its result count, so a timed-out empty list is never
            // passed to setSkipCache.
            setSkipCache(CollectionUtils.size(cityCountry), query, suggestionRequest, suggestionContext);
        }
        // The list is stored even when empty.
        suggestionContext.putSuggestionsForTaskType(getTaskType(), cityCountry);
        suggestionContext.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);

    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.KNOWLEDGE_SUGGESTION_CITY_COUNTRY;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> parentRequest, ContextWrapper<SuggestionContext> shardContext, ResponseWrapper<SuggestionResponse> response) {

        SuggestionRequest request = parentRequest.getRequest();
        SuggestionContext context = shardContext.getContext();
        // Skipped whenever the policy's runLocalCityCountrySuggestionCommand returns false.
        if (!policy.runLocalCityCountrySuggestionCommand(context, request)) {
            return true;
        }
        return false;
    }
}
