/*
 * Chooses which ordered list of suggestion steps runs for a request. Four lists are built once, in
 * the constructor. Each call picks one by query shape and intent: multi-box ADMIN gets city
 * lookups, multi-box STREET or INTERSECTION gets an anchor change then a street lookup, and
 * multi-box PLACE gets an anchor change then place-type lookups. Every other request gets the
 * default list. Every call returns these same command instances, so a WSSimpleSuggestCommand's
 * field state carries from one request to the next, and its prepare step clears that state.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest;

import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowSequentialCommand;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSQuery;

import java.util.LinkedList;
import java.util.List;

public class WSSequentialSuggestCommand
        extends
        SearchFlowSequentialCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>
{
    /**
     * Each list is filled once by init, and steps are added in the order they are meant to run.
     */
    private List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> defaultCommands;
    private List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> adminSuggestCommands;
    private List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> streetSuggestCommands;
    private List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> placeSuggestCommands;

    public WSSequentialSuggestCommand()
    {
        defaultCommands = new LinkedList<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>>();
        adminSuggestCommands = new LinkedList<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>>();
        streetSuggestCommands = new LinkedList<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>>();
        placeSuggestCommands = new LinkedList<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>>();
        init();
    }

    @Override
    public List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> getCommandsToRunInSequential(
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper)
    {
        WordSuggestionRequest request = requestWrapper.getRequest();
        WSQuery query = contextWrapper.getContext().getQuery();
        Intent intent = request.getIntent();

        // The three checks need mutually exclusive intents, so at most one can match. A one-box
        // query always gets the default list, whatever its intent, and the commands' own skip
        // checks then filter it. With PLACE intent, for example, only the BRAND, AIRPORT and
        // LANDMARK steps run, and the compound step is skipped.
        if (isMultipleBoxAdminSuggest(query, intent))
            return adminSuggestCommands;

        if (isMultipleBoxStreetSuggest(query, intent))
            return streetSuggestCommands;

        if (isMultipleBoxPlaceSuggest(query, intent))
            return placeSuggestCommands;

        return defaultCommands;
    }

    private boolean isMultipleBoxAdminSuggest(WSQuery query, Intent intent)
    {
        if (query.isMultiBoxQuery() && intent == Intent.ADMIN)
            return true;
        return false;
    }

    private boolean isMultipleBoxStreetSuggest(WSQuery query, Intent intent)
    {
        // INTERSECTION shares the street list; WSSimpleSuggestCommand reads the cross-street box
        // instead of the street box when the intent is INTERSECTION.
        if (query.isMultiBoxQuery()
                && (intent == Intent.STREET || intent == Intent.INTERSECTION))
            return true;
        return false;
    }

    private boolean isMultipleBoxPlaceSuggest(WSQuery query, Intent intent)
    {
        if (query.isMultiBoxQuery() && intent == Intent.PLACE)
            return true;
        return false;
    }

    /**
     * Within each list, order matters: anchor changes come before the searches that read the admin
     * center, and the compound step runs after the single-tag steps.
     */
    private void init()
    {
        // default, one box query in default intent
        defaultCommands.add(new WSSimpleSuggestCommand(Tag.CATEGORYNAME));
        defaultCommands.add(new WSSimpleSuggestCommand(Tag.TOP_BRAND));
        defaultCommands.add(new WSSimpleSuggestCommand(Tag.BRAND));
        defaultCommands.add(new WSSimpleSuggestCommand(Tag.AIRPORT));
        defaultCommands.add(new WSSimpleSuggestCommand(Tag.STREET));
        defaultCommands.add(new WSSimpleSuggestCommand(Tag.LANDMARK));
        defaultCommands.add(new WSSimpleSuggestCommand(Tag.CITY));
        defaultCommands.add(new WSSimpleSuggestCommand(Tag.TOP_CITY));
        // The compound step is last because its skip check compares the word count with the limit,
        // so it only fills whatever space the single-tag steps left.
        defaultCommands.add(new WSCompoundSuggestCommand());

        // multiple box admin suggest
        adminSuggestCommands.add(new WSSimpleSuggestCommand(Tag.CITY));
        adminSuggestCommands.add(new WSSimpleSuggestCommand(Tag.TOP_CITY));

        // multiple box street suggest
        streetSuggestCommands.add(new WSChangeAnchorPointCommand());
        streetSuggestCommands.add(new WSSimpleSuggestCommand(Tag.STREET));

        // multiple box place suggest
        placeSuggestCommands.add(new WSChangeAnchorPointCommand());
        // For PLACE intent, WSSimpleSuggestCommand runs only BRAND, AIRPORT and LANDMARK, so of
        // these five tag steps only those three search.
        placeSuggestCommands.add(new WSSimpleSuggestCommand(Tag.CATEGORYNAME));
        placeSuggestCommands.add(new WSSimpleSuggestCommand(Tag.TOP_BRAND));
        placeSuggestCommands.add(new WSSimpleSuggestCommand(Tag.BRAND));
        placeSuggestCommands.add(new WSSimpleSuggestCommand(Tag.AIRPORT));
        placeSuggestCommands.add(new WSSimpleSuggestCommand(Tag.LANDMARK));
    }
}
