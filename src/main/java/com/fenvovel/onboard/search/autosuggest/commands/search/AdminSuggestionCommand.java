/*
 * Suggests admin areas themselves by delegating to AdminSuggestion, which is built on each call
 * from the context's address query expansions, its countries and the request. doSearch looks up
 * admin documents within the context's admin area for the admin-stripped query and converts them
 * to suggestions. Each suggestion is stamped with the ADMIN task type before the list is stored in
 * the SuggestionContext. isSkipSearch defers to the inherited policy.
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

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class AdminSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> flowRequest,
            ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> result)
            throws SearchFlowException {

        SuggestionRequest searchRequest = flowRequest.getRequest();
        SuggestionContext suggestionContext = context.getContext();

        // A new delegate is built for every call from this request's context.
        AdminSuggestion delegate = new AdminSuggestion(suggestionContext.getQueryExpansionSetForAddressSearch(),
                suggestionContext.getCountries(), searchRequest);
        try {
            STimer.push("AdminSuggestionCommand: Search admin");
            List matchedDocs = delegate.suggestAdminDocs(suggestionContext.getAdminArea(),
                    suggestionContext.getQueryAfterRemoveAdmin(), RECALL_SIZE);
            STimer.pop();			
			List<Suggestion> finalSuggestions;
			
			STimer.push("AdminSublocalitySuggestionCommand: Retrieve the results");
			finalSuggestions = delegate.retrieveAdminSug(matchedDocs);
			STimer.pop();
            
			// The null-or-empty check lets a null result go on to the store unchanged.
			if(CollectionUtils.isNotEmpty(finalSuggestions)){
				for(Suggestion s : finalSuggestions){
					// This overwrites whatever task type the delegate set, so each stored
					// suggestion carries ADMIN.
					s.setTaskType(getTaskType());
				}
			}
			
			suggestionContext.putSuggestionsForTaskType(getTaskType(), finalSuggestions);
        } catch (IOException e) {
            throw new SearchFlowException(e, e.getMessage());
		}

	}

	@Override
	protected TaskType getTaskType() {
		return TaskType.ADMIN;
	}

	@Override
	protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> flowRequest,
			ContextWrapper<SuggestionContext> context,
			ResponseWrapper<SuggestionResponse> result) {
		SuggestionRequest searchRequest = flowRequest.getRequest();
		SuggestionContext suggestionContext = context.getContext();

		// The search is skipped whenever runAdminSuggestionCommand returns false.
		return !policy.runAdminSuggestionCommand(suggestionContext, searchRequest);
	}

}
