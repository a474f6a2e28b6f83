/*
 * Suggests localities through the knowledge-layer AdminSuggestion, which is built from the
 * address-search query expansion, the context's countries and the request. doSearch asks it for
 * locality document references with RECALL_SIZE passed as the recall size, then turns them into
 * suggestions with the same object. Each suggestion is tagged LOCAL_LOCALITY, and the list is
 * stored in the context under that task type. The command reads no user coordinates and does not
 * pass the context's admin area.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.query.knowledge.api.autosuggest.AdminSuggestion;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class LocalLocalitySuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand{

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        try {
            //by knowledge
            AdminSuggestion as = new AdminSuggestion(context.getQueryExpansionSetForAddressSearch(),
                    context.getCountries(), request);

            STimer.push("LocalLocalitySuggestionCommand: Search without admin");
            // The integer document references returned here are the input to retrieveAdminSug on
            // the next step.
            List<Integer> searchDocs = as.suggestLocalityDocs(RECALL_SIZE);
            STimer.pop();

            STimer.push("LocalLocalitySuggestionCommand: Retrieve the results");
            List<Suggestion> suggestions = as.retrieveAdminSug(searchDocs);
            STimer.pop();

            // The guard only protects the loop; a null result still reaches the context unchanged.
            if (CollectionUtils.isNotEmpty(suggestions)) {
                for (Suggestion suggestion : suggestions) {
                    // Each stored entry carries the same task type as the key it is stored under.
                    suggestion.setTaskType(getTaskType());
                }
            }
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
        }catch(Exception e){
            // Failures are rethrown as SearchFlowException with the original message.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.LOCAL_LOCALITY;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // The search is skipped whenever the policy declines to run this command for this context
        // and request.
        if(!policy.runLocalLocalitySuggestionCommand(context, request)) {
            return true;
        }

        return false;
    }
}
