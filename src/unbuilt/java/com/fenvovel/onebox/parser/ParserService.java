package com.fenvovel.onebox.parser;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.SearchManager;
import com.fenvovel.onebox.parser.maxent.ParserLoader;

/**
 * Implementation of parser service API functionality.
 */
public class ParserService {
    private SearchManager<ParserRequest, ParserContext, ParserResponse> parseManager = null;

    /**
     * The command factory is built once per service, so the region check and the command lists are
     * fixed for every parse call on this instance.
     */
    public ParserService() {
        parseManager = new SearchManager<>(new ParserCommandFactory(ParserLoader.getQueryKnowledgeFactory()));
    }

    /**
     * The entrance of the parser; runs the preprocess, search and postprocess commands on the request.
     * 
     * @param request The wrapped parser request
     * @return The final output path
     * @throws SearchFlowException
     */
    public ResponseWrapper<ParserResponse> parse(RequestWrapper<ParserRequest> request) throws SearchFlowException {
        // Runs the preprocess, search and postprocess command lists from the factory.
        // SearchFlowException from any command propagates to the caller.
        return parseManager.search(request);
    }
}
