/*
 * Supplies the command lists for a three-phase search flow: preprocess, search, then postprocess.
 * The lists are built once in the constructor, and each getter returns the same list for every
 * call whatever requestWrapper holds, so all requests served by one factory share the same command
 * instances. Because the live lists are returned, not copies, any change a caller makes to a
 * returned list affects every later request.
 */
package com.fenvovel.onboard.search.wordsuggestion;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.wordsuggestion.commands.ArgumentParser;
import com.fenvovel.onboard.search.wordsuggestion.commands.CacheCommand;
import com.fenvovel.onboard.search.wordsuggestion.commands.QueryExpansion;
import com.fenvovel.onboard.search.wordsuggestion.commands.RequestValidator;
import com.fenvovel.onboard.search.wordsuggestion.commands.ResultBuilder;
import com.fenvovel.onboard.search.wordsuggestion.commands.suggest.SequentialPredictionCommand;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;

import java.util.ArrayList;
import java.util.List;

public class WordSuggestionCommandFactory implements
        SearchFlowCommandFactory<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>
{
    /**
     * Filled only in the constructor; no method here adds or removes commands afterwards.
     */
    private List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>>
            preprocessCommands = new ArrayList<>();
    private List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>>
            searchCommands = new ArrayList<>();
    private List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>>
            postprocessCommands = new ArrayList<>();

    public WordSuggestionCommandFactory()
    {

        // Insertion order is the list order: RequestValidator first, then ArgumentParser, then
        // QueryExpansion, so swapping these lines changes the sequence handed to the caller.
        preprocessCommands.add(new RequestValidator());
        preprocessCommands.add(new ArgumentParser());
        preprocessCommands.add(new QueryExpansion());

        // CacheCommand sits ahead of SequentialPredictionCommand in the search list.
        searchCommands.add(new CacheCommand());
        searchCommands.add(new SequentialPredictionCommand());

        // ResultBuilder is the only postprocess command, so the list returned below always has
        // exactly one entry.
        postprocessCommands.add(new ResultBuilder());
    }

    /**
     * The requestWrapper argument is ignored; the shared list is returned as is.
     */
    @Override
    public List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>>
    getPostprocessCommands(RequestWrapper<WordSuggestionRequest> requestWrapper)
    {
        return postprocessCommands;
    }

    @Override public List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>>
    getPreprocessCommands(RequestWrapper<WordSuggestionRequest> requestWrapper)
    {
        return preprocessCommands;
    }

    @Override public List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>>
    getSearchCommands(RequestWrapper<WordSuggestionRequest> requestWrapper)
    {
        return searchCommands;
    }
}
