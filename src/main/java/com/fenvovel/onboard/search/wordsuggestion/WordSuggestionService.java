/*
 * Plugs word suggestion into the generic SearchFlowService by supplying its command factory. This
 * class adds only the factory hook, so running the phases is left to the inherited service code.
 */
package com.fenvovel.onboard.search.wordsuggestion;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowService;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;

public class WordSuggestionService extends
        SearchFlowService<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse> {
    /**
     * Each service instance creates one factory, so all requests handled by that service share its
     * command lists.
     */
    WordSuggestionCommandFactory commandFactory = new WordSuggestionCommandFactory();

    public SearchFlowCommandFactory<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse> getSearchFlowCommandFactory() {
        return commandFactory;
    }
}
