/*
 * Pairs a list of suggestions with a task type. The constructor stamps that type onto each
 * suggestion that has none, so members can later be traced to their group's type. Emptiness and
 * toString treat a null list the same as an empty one.
 */
package com.fenvovel.onboard.search.autosuggest.datatypes;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * A group of suggestions typically associated with a type ({@code TaskType}).
 */
public class SuggestionGroup
{
    private List<Suggestion> suggestions;
    private TaskType type;

    /**
     * The list is stored by reference. Suggestions that already have a task type keep it, and a
     * later setType or setSuggestions does not restamp anything.
     */
    public SuggestionGroup(List<Suggestion> suggestions, TaskType type)
    {
        this.type = type;
        this.suggestions = suggestions;
        if (CollectionUtils.isNotEmpty(suggestions))
        {
            for (Suggestion suggestion : suggestions)
            {
                if (suggestion.getTaskType() == null)
                {
                    suggestion.setTaskType(type);
                }
            }
        }
    }

    public List<Suggestion> getSuggestions()
    {
        return suggestions;
    }

    public void setSuggestions(List<Suggestion> suggestions)
    {
        this.suggestions = suggestions;
    }

    public TaskType getType()
    {
        return type;
    }

    public void setType(TaskType type)
    {
        this.type = type;
    }

    public boolean isEmpty()
    {
        return CollectionUtils.isEmpty(suggestions);
    }

    public boolean isNotEmpty()
    {
        return !isEmpty();
    }

    /**
     * Example output: "type=X; 2 suggestions:  [a] [b]". A null or empty list gives "type=X; 0
     * suggestions".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("type=").append(type).append("; ");
        if (CollectionUtils.isNotEmpty(suggestions)) {
            sb.append(suggestions.size()).append(" suggestions").append(": ");
            for (Suggestion suggestion : suggestions) {
                sb.append(" [").append(suggestion).append("]");
            }
        } else {
            sb.append(0).append(" suggestions");
        }
        return sb.toString();
    }
}
