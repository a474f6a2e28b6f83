/*
 * Removes child places from the PLACES suggestion candidates when their parent place is also among
 * them. Execution first skips any query containing a digit, then collects every child id listed by
 * any place suggestion across all candidate lists. It then deletes matching place suggestions from
 * every group in place, so the shared context is changed directly. In debug mode, each removed
 * suggestion is written to the trace log.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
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

import org.apache.commons.collections4.CollectionUtils;

public class PlaceParentChildMergeSuggestionCommand
        extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionContext context = contextWrapper.getContext();
        String query = requestWrapper.getRequest().getQuery();
        // Any query with at least one digit, such as "main 5" or "94", leaves the candidates
        // untouched.
        if (query.matches(".*\\d.*")) {
            return;
        }

        List<SuggestionCandidates> suggestionCandidates =
                context.getSuggestionCandidates(Component.PLACES);
        if (CollectionUtils.isEmpty(suggestionCandidates)) {
            return;
        }

        // All child ids are gathered before any removal, so a place that is both a parent and a
        // child is still removed. Its own children stay in the id set. Example: A lists children
        // [B, C], and the candidates are A, B and D; B is removed and A and D stay.
        List<Suggestion> removed = removeSuggestion(getChildIdSet(suggestionCandidates), suggestionCandidates);

        if (requestWrapper.isDebug()) {
            logRemovedSuggestions(removed);
        }
    }

    /**
     * Receives null when there were no child ids; CollectionUtils.isEmpty treats null as empty, so
     * nothing is logged in that case.
     */
    private void logRemovedSuggestions(List<Suggestion> removedSuggestions) {
        if (CollectionUtils.isEmpty(removedSuggestions)) {
            return;
        }
        for (int i = 0; i < removedSuggestions.size(); ++i) {
            Suggestion suggestion = removedSuggestions.get(i);
            STimer.verbose("suggestion #" + i, suggestion.toString());
        }
    }

    /**
     * Returns null rather than an empty list when no parent lists any child. Otherwise it returns
     * every suggestion it removed, in the order the groups were walked.
     */
    private List<Suggestion> removeSuggestion(Set<String> childrenIdSet, List<SuggestionCandidates> suggestionCandidatesList) {
        if (childrenIdSet.isEmpty()) {
            return null;
        }
        List<Suggestion> result = new ArrayList<>();

        for (SuggestionCandidates suggestionCandidates : suggestionCandidatesList) {
            List<SuggestionGroup> groups = suggestionCandidates.getGroups();
            for (SuggestionGroup group : groups) {
                // Groups whose isNotEmpty check fails are skipped without touching their
                // suggestion list.
                if (!group.isNotEmpty()) {
                    continue;
                }

                // Removing through the iterator allows deletion while walking the group's own
                // list. A for-each loop calling remove on the list would fail.
                Iterator<Suggestion> iterator = group.getSuggestions().iterator();
                while (iterator.hasNext()) {
                    Suggestion suggestion = iterator.next();
                    // Only place suggestions are matched, by place id. The same id appearing in
                    // several groups or candidate lists is removed from each of them.
                    if (suggestion.isPlaceSuggestion() && childrenIdSet.contains(suggestion.getPlace().getId())) {
                        result.add(suggestion);
                        iterator.remove();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Uses a HashSet, so a child id listed by several parents counts once, and the order of ids is
     * not kept.
     */
    private Set<String> getChildIdSet(List<SuggestionCandidates> suggestionCandidatesList) {
        Set<String> childrenIdSet = new HashSet<String>();
        for (SuggestionCandidates suggestionCandidates : suggestionCandidatesList) {
            for (Suggestion suggestion : suggestionCandidates.getAllSuggestions()) {
                if (suggestion.isPlaceSuggestion()) {
                    String[] childrenIDArray = suggestion.getPlace().getChildrenIds();
                    // Places with no children array contribute nothing, and they are not skipped
                    // as candidates for removal.
                    if (childrenIDArray == null) {
                        continue;
                    }
                    for (String childrenId : childrenIDArray) {
                        childrenIdSet.add(childrenId);
                    }
                }
            }
        }
        return childrenIdSet;
    }


}
