/*
 * Builds one SearchManager when constructed and routes every parse call through it.
 */
package com.fenvovel.onebox.parser;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.SearchManager;
import com.fenvovel.onboard.search.searchers.ModelVersionController;
import com.fenvovel.onebox.parser.maxent.ContextualParserLoader;
import com.fenvovel.onebox.parser.maxent.ParserLoader;

public class ParserService {

    private SearchManager<ParserRequest, ParserContext, ParserResponse> parseManager = null;

    public ParserService() {
        // The contextual or the non-contextual command factory is chosen once, when the service is
        // built, from the ModelVersionController setting; a later change to that setting does not
        // affect an existing service.
        if (ModelVersionController.getInstance().isContextual()) {
            parseManager = new SearchManager<ParserRequest, ParserContext, ParserResponse>(
                    new ContextualParserCommandFactory(ContextualParserLoader.getQueryKnowledgeFactory()));
        } else {
            parseManager = new SearchManager<ParserRequest, ParserContext, ParserResponse>(
                    new ParserCommandFactory(ParserLoader.getQueryKnowledgeFactory()));
        }
    }

    public ResponseWrapper<ParserResponse> parse(RequestWrapper<ParserRequest> requestRequestWrapper)
        throws SearchFlowException {
        // Delegates to the manager; a SearchFlowException from it passes straight to the caller.
        return parseManager.search(requestRequestWrapper);
    }
}
