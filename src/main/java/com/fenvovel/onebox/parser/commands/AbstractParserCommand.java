/*
 * Fixes the search-flow command type to the parser's request, context and response types, so every
 * parser step shares one signature.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;

public abstract class AbstractParserCommand extends
        SearchFlowCommand<ParserRequest, ParserContext, ParserResponse> {
}
