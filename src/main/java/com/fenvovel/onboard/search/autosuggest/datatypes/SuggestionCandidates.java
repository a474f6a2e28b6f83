/*
 * Collects the suggestion groups for a request in insertion order, dropping null or empty groups
 * as they arrive. getAllSuggestions flattens the kept groups into one list, and toString joins
 * them with commas or prints "empty".
 */
package com.fenvovel.onboard.search.autosuggest.datatypes;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds the non-empty suggestion groups collected for a request.
 */
public class SuggestionCandidates
{
    /**
     * One shared instance created with no groups; since it is a single object, groups added to it
     * are seen through every reference to EMPTY.
     */
    public static SuggestionCandidates EMPTY = new SuggestionCandidates();

    private List<SuggestionGroup> groups = new ArrayList<>();

    public void addGroup(SuggestionGroup group)
    {
        // A group is dropped if it is null or empty when added; it is not checked again later.
        if (null == group || group.isNotEmpty() == false)
        {
            return;
        }

        groups.add(group);
    }

    /**
     * A null or empty list adds nothing; otherwise each group goes through addGroup and its
     * filter.
     */
    public void addGroups(List<SuggestionGroup> groups)
    {
        if (CollectionUtils.isNotEmpty(groups))
        {
            for (SuggestionGroup group : groups)
            {
                this.addGroup(group);
            }
        }
    }

    public List<SuggestionGroup> getGroups()
    {
        return groups;
    }

    public boolean isEmpty()
    {
        return groups.isEmpty();
    }

    public boolean isNotEmpty()
    {
        return !this.isEmpty();
    }

    /**
     * Builds a new list on each call, keeping group order and each group's suggestion order,
     * duplicates included.
     */
    public List<Suggestion> getAllSuggestions()
    {
        List<Suggestion> suggestions = new ArrayList<>();
        for (SuggestionGroup group : this.groups)
        {
            suggestions.addAll(group.getSuggestions());
        }
        return suggestions;
    }

    /**
     * Prints "empty" when no group is held, otherwise each group's own text separated by ", ".
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        int size = groups.size();
        if (groups.isEmpty())
        {
            sb.append("empty");
        }
        else
        {
            for (int i = 0; i < size; i++)
            {
                if (i != 0)
                {
                    sb.append(", ");
                }
                sb.append(groups.get(i).toString());
            }
        }

        return sb.toString();
    }
}
