/*
 * Produces nearby city-with-zip suggestions from the knowledge autosuggest API and stores them in
 * the shared suggestion context. doSearch builds an AdminSuggestion from the context's address
 * query expansion set, the context's countries and the request. It converts the results of
 * suggestNearbyCityWithZip and sets a tag query and label on each one. The list is stored under
 * KNOWLEDGE_SUGGESTION_NEARBY_CITY_ZIP with LOCAL_KNOWLEDGE as the active command type. A lookup
 * timeout yields an empty list and skips setSkipCache, any other failure is rethrown as
 * SearchFlowException, and the inherited policy decides whether the command runs.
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

public class LocalCityWithZipSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
        ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Turned off only in the timeout branch, which keeps an empty timed-out result from
        // reaching setSkipCache.
        boolean usePrefix = true;
        String prefix = request.getQuery();
        
        double userLat = request.getUserLat();
        double userLon = request.getUserLon();
        
        AdminSuggestion addressSuggestionApi = new AdminSuggestion(context.getQueryExpansionSetForAddressSearch(),
            context.getCountries(), request);
        
        List<Suggestion> suggestions = new ArrayList<>();
        try {
            // Only this call and the conversion sit inside the try, so exceptions raised by the
            // labelling or storing steps below are not wrapped here.
            List<Suggestion> domainSuggestions = KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(addressSuggestionApi.suggestNearbyCityWithZip());
            suggestions.addAll(domainSuggestions);
                
        } catch (TimeLimitingCollector.TimeExceededException e) {
            // The back-to-back push and pop only mark the timeout in the STimer trace; execution
            // continues with the empty list.
            STimer.push("LocalCityWithZip timed out!");
            usePrefix = false;
            STimer.pop();
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
        
        //setup tag query and label here.
        for(Suggestion sugg : suggestions){
            // The tag query comes from the suggestion alone, while the label is built from the
            // request and the suggestion.
            sugg.setTagQuery(SuggestionQueryHelper.getTagQuery(sugg));
            sugg.setLabel(SuggestionQueryHelper.getLabel(request, sugg));
        }
        
        if(usePrefix){
            setSkipCache(CollectionUtils.size(suggestions), prefix, request, context);
        }
        // Also reached after a timeout, so the task type is assigned a list, possibly empty,
        // whenever no other exception was thrown.
        context.putSuggestionsForTaskType(getTaskType(), suggestions);
        context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);
        
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.KNOWLEDGE_SUGGESTION_NEARBY_CITY_ZIP;
    }
    

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
        ResponseWrapper<SuggestionResponse> responseWrapper) {
        
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        
        // Skips exactly when policy.runLocalCityWithZipSuggestionCommand returns false.
        return !policy.runLocalCityWithZipSuggestionCommand(context, request);
    }

}
