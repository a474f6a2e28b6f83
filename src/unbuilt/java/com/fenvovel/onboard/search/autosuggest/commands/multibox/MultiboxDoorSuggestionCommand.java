/*
 * Door-number suggestions for the multibox. Query building and execution come entirely from
 * AbstractMultiboxStreetSuggestionCommand, and this class changes only the task type it reports,
 * which is MULTIBOX_DOOR.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;

import java.util.Collection;

public class MultiboxDoorSuggestionCommand
    extends AbstractMultiboxStreetSuggestionCommand
{


    /**
     * The supported types are passed straight to the street base class, which decides which
     * requests this command handles.
     */
    public MultiboxDoorSuggestionCommand(Collection<MultiboxSuggestionRequest.MultiboxTypeEnum> multiboxTypes )
    {
        super(multiboxTypes);

    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.MULTIBOX_DOOR;
    }


}
