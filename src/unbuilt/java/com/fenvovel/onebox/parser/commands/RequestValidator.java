/*
 * Rejects a request with null wrappers, a null request, query or tag sequence, or a location of
 * exactly 0,0, using code REQ_INVALID. It then builds a new ParserContext whose init path holds
 * one token per tag, with the tag's value taken from the request. The path list starts with one
 * path made from the init path by PathUtils.copyInitPath. It sets this context on the wrapper,
 * replacing any context held before, so later commands such as RegionIDCommand and Sorter work on
 * what it builds.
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
import com.fenvovel.onebox.parser.commands.contextual.taggers.PathUtils;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;

import java.util.ArrayList;
import java.util.List;

public class RequestValidator extends AbstractParserCommand {

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {
        /* check null */
        if (null == requestWrapper || null == contextWrapper || null == responseWrapper) {
            throw new SearchFlowException("Null object", "REQ_INVALID");
        }
        ParserRequest request = requestWrapper.getRequest();
        if (request == null) {
            throw new SearchFlowException("Null object", "REQ_INVALID");
        }
        if (null == request.getQuery()) {
            throw new SearchFlowException("Query is null", "REQ_INVALID");
        }
        List<Tag> tags = request.getTagSequence();
        if (tags == null) {
            throw new SearchFlowException("Tagged query is null", "REQ_INVALID");
        }
        // Only both coordinates equal to zero are rejected; a point with one zero coordinate
        // passes.
        if (request.getLat() == 0 && request.getLon() == 0) {
            throw new SearchFlowException("Location invalid", "REQ_INVALID");
        }

        List<ParsedToken> tokens = new ArrayList<ParsedToken>();
        // Token order follows the request's tag sequence.
        for (Tag tag : tags) {
            tokens.add(new ParsedToken(tag, request.getTagValue(tag)));
        }

        // The init path has a null module.
        ParsedPath initPath = new ParsedPath(null);
        List<ParsedPath> pathList = new ArrayList<ParsedPath>();
        ParserContext context = new ParserContext();

        initPath.setParsedTokenList(tokens);
        pathList.add(PathUtils.copyInitPath(initPath));
        context.setInitPath(initPath);
        context.setPathList(pathList);
        // Any earlier context is discarded, so this has to run before every command that reads or
        // fills the context.
        contextWrapper.setContext(context);
    }


}
