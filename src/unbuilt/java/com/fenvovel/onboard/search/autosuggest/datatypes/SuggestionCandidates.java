/*
 * Collects suggestion groups in the order they are added and can flatten them into one suggestion
 * list. Both adding methods append to the same list, and isEmpty counts groups, not suggestions.
 */
package com.fenvovel.onboard.search.autosuggest.datatypes;

import java.util.ArrayList;
import java.util.List;

public class SuggestionCandidates
{
    public static SuggestionCandidates EMPTY = new SuggestionCandidates();
    private List<SuggestionGroup> groups = new ArrayList<SuggestionGroup>();

    public void addGroup(SuggestionGroup group)
    {
        groups.add(group);
    }

    public void addGroups(List<SuggestionGroup> groups)
    {
        this.groups.addAll(groups);
    }

    public List<SuggestionGroup> getGroups()
    {
        return groups;
    }

    public boolean isEmpty()
    {
        return groups.isEmpty();
    }

    /**
     * @return the suggestions of all groups in one list
     */
    public List<Suggestion> getAllSuggestions()
    {
        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        for (SuggestionGroup group : groups)
        {
            suggestions.addAll(group.getSuggestions());
        }
        return suggestions;
    }
}
