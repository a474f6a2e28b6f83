/*
 * Removes suggestions whose label repeats an earlier one, keeping the first occurrence and the
 * original order, then puts the shorter list back into the shared context. Its base reports it as
 * skipped once the context is marked as a cache hit.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class DedupCommand extends AbstractCacheableCommand {
    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
                             ContextWrapper<SuggestionContext> contextWrapper,
                             ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        List<Suggestion> suggestions = contextWrapper.getContext().getSuggestions();

        // A null or empty list returns early and leaves the context as it was.
        if (CollectionUtils.isEmpty(suggestions)) {
            return;
        }

        Set<String> labels = new HashSet<>();
        List<Suggestion> dupSuggestions = new ArrayList<>();

        for (Suggestion suggestion : suggestions) {
            // Labels A, B, A keep the first A and B; a null label counts as a label, so only the
            // first null-labelled suggestion stays.
            if (labels.contains(suggestion.getLabel())) {
                continue;
            }

            labels.add(suggestion.getLabel());
            dupSuggestions.add(suggestion);
        }

        contextWrapper.getContext().setSuggestions(dupSuggestions);
    }
}
