/*
 * Checks that the wrappers, the request, its query, tag sequence and location are present,
 * throwing SearchFlowException with the REQ_INVALID code at the first failure. It then seeds a new
 * parser context with one initial path built from the tagged query.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.PathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * validate the request in this command
 * 
 */
public class RequestValidator extends AbstractParserCommand {
    
    /**
     * Passed as the second argument of every exception thrown here, so all validation failures
     * share this code while the first argument names the cause.
     */
    private static final String MESSAGE = "REQ_INVALID";
    
    /** {@inheritDoc} */
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {
        
        if (requestWrapper == null || contextWrapper == null || responseWrapper == null) {
            throw new SearchFlowException("Null object", MESSAGE);
        }
        
        ParserRequest request = requestWrapper.getRequest();
        if (request == null) {
            throw new SearchFlowException("Null object", MESSAGE);
        }
        if (request.getQuery() == null) {
            throw new SearchFlowException("Query is null", MESSAGE);
        }
        
        List<Tag> tagSequence = request.getTagSequence();
        if (tagSequence == null) {
            throw new SearchFlowException("Tagged query is null", MESSAGE);
        }
        // Rejected only when latitude and longitude are both exactly 0.0, so latitude 0.0 with
        // longitude 12.5 passes.
        if (!(request.getLat() != 0.0 || request.getLon() != 0.0)) {
            throw new SearchFlowException("Location invalid", MESSAGE);
        }
        
        List<ParsedToken> parsedTokens = new ArrayList<ParsedToken>();
        // Builds one token per entry in the tag sequence, in order, with the value looked up by
        // that tag. A tag listed twice therefore gives two tokens with the same value.
        for (Tag tag : tagSequence) {
            parsedTokens.add(new ParsedToken(tag, request.getTagValue(tag)));
        }
        
        // The initial path has an empty module name. The context keeps this object as its init
        // path, while the path list gets what PathUtils.copyInitPath returns for it.
        ParsedPath initPath = new ParsedPath("");
        List<ParsedPath> pathList = new ArrayList<ParsedPath>();
        // A fresh context replaces whatever the wrapper held, so any earlier paths or log entries
        // there are dropped.
        ParserContext context = new ParserContext();
        initPath.setParsedTokenList(parsedTokens);
        pathList.add(PathUtils.copyInitPath(initPath));
        context.setInitPath(initPath);
        context.setPathList(pathList);
        contextWrapper.setContext(context);
    }
    
}
