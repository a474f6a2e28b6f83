/*
 * Removes a place suggestion from the context's place candidates when its id appears among the
 * children ids of any place suggestion, so a parent place and its listed children are not shown
 * together. It makes two passes over those candidates. The first collects child ids from all place
 * suggestions, and the second deletes matching suggestions from each group's list in place.
 * Queries containing any digit are left untouched.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PlaceParentChildMergeSuggestionCommand extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>
{
    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        SuggestionContext suggestionContext = contextWrapper.getContext();

        // get list of SuggestionCandidates of places
        List<SuggestionCandidates> suggestionCandidatesList = new ArrayList<>();
        List<SuggestionCandidates> placeCandidatesList = suggestionContext.getSuggestionCandidates(Component.PLACES);
        if (placeCandidatesList != null && !placeCandidatesList.isEmpty())
        {
            suggestionCandidatesList.addAll(placeCandidatesList);
        }

        Set<String> childIds = new HashSet<String>();

        // not gonna merge if it's addressable as prefix address (new york 123, boston 145,135 some street and etc.)
        if(requestWrapper.getRequest().getQuery().matches(".*\\d.*")) {
            return;
        }

        // collect all the child ids
        for (SuggestionCandidates candidate : suggestionCandidatesList)
        {
            for (Suggestion suggestion : candidate.getAllSuggestions())
            {
                if (suggestion.getType() == Suggestion.SuggestionType.PLACE)
                {
                    // Places without children return null ids, and these are skipped.
                    String[] ids = suggestion.getPlace().getChildrenIds();
                    if (ids != null)
                    {
                        for (String id : ids)
                            childIds.add(id);
                    }
                }
            }
        }

        // remove all children
        if(!childIds.isEmpty() && placeCandidatesList != null)
        {
            for (SuggestionCandidates candidate : placeCandidatesList)
            {
                for(SuggestionGroup group: candidate.getGroups())
                {
                    if(group.getSuggestions() != null)
                    {
                        // Removing through the iterator lets the group list shrink while it is
                        // traversed, without the ConcurrentModificationException that a direct
                        // list removal inside the loop would raise.
                        Iterator<Suggestion> iterator = group.getSuggestions().iterator();
                        while (iterator.hasNext()) {
                            Suggestion suggestion = iterator.next();
                            // A suggestion is dropped only when it is a PLACE and its own id is a
                            // collected child id. With a parent listing children ["b","c"],
                            // suggestions b and c are removed and the parent stays, unless the
                            // parent is itself listed as a child of another place.
                            if(suggestion.getType() == Suggestion.SuggestionType.PLACE && childIds.contains(suggestion.getPlace().getId())) {
                                iterator.remove();
                            }
                        }
                    }
                }
            }
        }
    }
}
