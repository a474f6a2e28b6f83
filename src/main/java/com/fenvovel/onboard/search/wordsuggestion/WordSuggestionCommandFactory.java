/*
 * Builds the fixed word-suggestion command sequence: request validation and then parameter parsing
 * as preprocessing, one sequential suggest command for search, and result building as
 * postprocessing. Every command is created once in the constructor. Each getter ignores the
 * request wrapper and returns the same list object every time, so all requests share these command
 * instances and lists.
 */
package com.fenvovel.onboard.search.wordsuggestion;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.wordsuggestion.commands.WSParameterParsingCommand;
import com.fenvovel.onboard.search.wordsuggestion.commands.WSRequestValidator;
import com.fenvovel.onboard.search.wordsuggestion.commands.WSResultBuilder;
import com.fenvovel.onboard.search.wordsuggestion.commands.suggest.WSSequentialSuggestCommand;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;

import java.util.ArrayList;
import java.util.List;

public class WordSuggestionCommandFactory implements
        SearchFlowCommandFactory<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse> {
    /**
     * One list per phase; each is filled only in the constructor and then handed out unchanged by
     * its getter.
     */
    private List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> preprocessCommands;
    private List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> searchCommands;
    private List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> postprocessCommands;

    public WordSuggestionCommandFactory() {
        preprocessCommands =
                new ArrayList<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>>();
        searchCommands =
                new ArrayList<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>>();
        postprocessCommands =
                new ArrayList<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>>();

        // preprocess
        preprocessCommands.add(new WSRequestValidator());
        // Parsing must come after the validator, because WSRequestValidator installs the new
        // WordSuggestionContext and response and checks the anchor point and locale that parsing
        // dereferences.
        preprocessCommands.add(new WSParameterParsingCommand());

        // search
        searchCommands.add(new WSSequentialSuggestCommand());

        // postprocess
        postprocessCommands.add(new WSResultBuilder());
    }

    /**
     * Returns the field itself rather than a copy, so any change a caller makes to the list is
     * seen by every later request.
     */
    public List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> getPostprocessCommands(
            RequestWrapper<WordSuggestionRequest> requestWrapper) {
        return postprocessCommands;
    }

    public List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> getPreprocessCommands(
            RequestWrapper<WordSuggestionRequest> requestWrapper) {
        return preprocessCommands;
    }

    public List<SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>> getSearchCommands(
            RequestWrapper<WordSuggestionRequest> requestWrapper) {
        return searchCommands;
    }

}
