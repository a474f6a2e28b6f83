/*
 * Produces city-and-state suggestions from the knowledge autosuggest API and stores them in the
 * shared suggestion context. doSearch builds an AdminSuggestion from the context's address query
 * expansion set, the context's countries and the request. It converts the city-state results, sets
 * a tag query and label on each one, and stores the list under this command's task type with
 * LOCAL_KNOWLEDGE as the active command type. A lookup timeout yields an empty list and skips
 * setSkipCache. Whether the command runs is decided by the inherited policy object.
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

public class LocalCityStateSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
        ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Cleared only when the knowledge lookup times out; it decides below whether setSkipCache
        // runs, so a timed-out, empty result never feeds the cache decision.
        boolean usePrefix = true;

        String prefix = request.getQuery();
        
        AdminSuggestion addressSuggestionApi = new AdminSuggestion(context.getQueryExpansionSetForAddressSearch(),
            context.getCountries(), request);
        
        List<Suggestion> suggestions = new ArrayList<>();
        try {  
            // Any failure here leaves suggestions empty: a timeout is absorbed, while every other
            // exception is rethrown as SearchFlowException before the context is touched.
            List<Suggestion> directResults = KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(addressSuggestionApi.suggestCityState());
            suggestions.addAll(directResults); 
                    
        } catch (TimeLimitingCollector.TimeExceededException e) {
            // Pushes and pops a named entry back to back, so the timeout is marked in the STimer
            // trace without timing anything; execution continues with the empty list.
            STimer.push("LocalCityState  timed out!");
            usePrefix = false;
            STimer.pop();
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
        
        //setup tag query and label here.
        for(Suggestion sugg : suggestions){
            // The tag query is derived from the suggestion alone, while the label is computed from
            // the request as well as the suggestion.
            sugg.setTagQuery(SuggestionQueryHelper.getTagQuery(sugg));
            sugg.setLabel(SuggestionQueryHelper.getLabel(request, sugg));
        }
        
        if(usePrefix){
            setSkipCache(CollectionUtils.size(suggestions), prefix, request, context);
        }
        // Also runs on the timeout path, storing the empty list under
        // KNOWLEDGE_SUGGESTION_CITY_STATE.
        context.putSuggestionsForTaskType(getTaskType(), suggestions);
        context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);

    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.KNOWLEDGE_SUGGESTION_CITY_STATE;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
        ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
       
        // The command runs only when policy.runLocalCityStateCommand returns true for this context
        // and request.
        return !policy.runLocalCityStateCommand(context, request);
    }

}
