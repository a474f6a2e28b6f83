/*
 * Removes repeated place suggestions from the context's suggestion list, keeping the first
 * occurrence of each id and the original order. Suggestions of any other type are always passed
 * through, even when they repeat. The deduplicated list replaces the context's list, so steps that
 * run afterwards only see unique places.
 */
package com.fenvovel.onboard.search.autosuggest.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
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

public class POIDedupCommand extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>
{

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
                    throws SearchFlowException
    {
        SuggestionContext context = contextWrapper.getContext();
        context.setSuggestions(dedup(context.getSuggestions()));

    }

    /**
     * Removes place suggestions whose id was already seen; other suggestions are kept.
     * 
     * @param suggestions
     */
    private List<Suggestion> dedup(List<Suggestion> suggestions)
    {

        // CollectionUtils.size returns 0 for null, so both a null list and an empty list are
        // returned as they are, without building a new list.
        if (CollectionUtils.size(suggestions) == 0)
        {
            return suggestions;
        }

        // Holds the ids of place suggestions already added. Because the loop runs in list order,
        // the first occurrence of each id is the one that is kept.
        Set<String> idSet = new HashSet<>();

        List<Suggestion> ret = new ArrayList<>();

        for (Suggestion suggestion : suggestions)
        {
            // Example: [PLACE a, other x, PLACE a, PLACE b, other x] becomes [PLACE a, other x,
            // PLACE b, other x]. Only PLACE entries are compared by id. A null id is treated like
            // any other id: the first place with a null id is kept and later ones are dropped.
            if (Suggestion.SuggestionType.PLACE == suggestion.getType())
            {
                String id = suggestion.getId();

                if (!idSet.contains(id))
                {
                    ret.add(suggestion);
                    idSet.add(id);
                }
            }
            else
            {
                ret.add(suggestion);
            }
        }

        return ret;
    }

}
