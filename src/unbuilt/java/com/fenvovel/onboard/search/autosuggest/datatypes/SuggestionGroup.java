/*
 * Pairs a list of suggestions with a task type. The constructor gives every suggestion that has no
 * task type the group's type, changing those suggestion objects in place. setType and
 * setSuggestions later change only the group and fill in nothing.
 */
package com.fenvovel.onboard.search.autosuggest.datatypes;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class SuggestionGroup
{
    private List<Suggestion> suggestions;
    private TaskType type;

    /**
     * Suggestions without a task type take the type of the group
     */
    public SuggestionGroup(List<Suggestion> suggestions, TaskType type)
    {
        this.type = type;
        this.suggestions = suggestions;
        // A null or empty list is stored as is and skipped, and suggestions that already have a
        // task type keep it.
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
}
