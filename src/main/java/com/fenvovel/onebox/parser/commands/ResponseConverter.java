/*
 * Builds the parser's final response from the shared ParserContext. Paths that are not exact are
 * moved from the context's path list to its failed list. The remaining paths, the failed list, the
 * log map and the address-identify result are then copied onto a new ParserResponse. When the
 * context says all countries were filtered out, only the response gets an empty path list.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;

import java.util.ArrayList;
import java.util.List;

public class ResponseConverter extends AbstractParserCommand {

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {
        ParserResponse response = new ParserResponse();
        // The response is attached to the wrapper first and filled in afterwards, so the setters
        // below act on that same attached instance.
        responseWrapper.setResponse(response);
        List<ParsedPath> pathList = contextWrapper.getContext().getPathList();

        if (pathList != null && !pathList.isEmpty()) {
            List<ParsedPath> tempPathList = new ArrayList<>();
            for (int i = 0; i < pathList.size(); i++) {
            	ParsedPath parsedPath = pathList.get(i);
            	if(parsedPath.isExactPath()){
            		tempPathList.add(parsedPath);
            	}else{
            		contextWrapper.getContext().getFailedList().add(parsedPath);
            	}
            }
            // The context keeps only the exact paths, in their original order; for example, [exact
            // A, fuzzy B, exact C] becomes [A, C], and B is appended to the failed list.
            contextWrapper.getContext().setPathList(tempPathList);
        }

        response.setPathList(contextWrapper.getContext().getPathList());
        response.setFailedList(contextWrapper.getContext().getFailedList());
        response.setLogMap(contextWrapper.getContext().getLogMap());
        response.setAddressIdentifyResponse(contextWrapper.getContext().getAddressIdentifyResponse());
        if(contextWrapper.getContext().isAllCountriesFilteredOut()){
        	// Only the response's path list is replaced; the context's path list and the failed
        	// list already copied to the response keep their contents.
        	response.setPathList(new ArrayList<ParsedPath>());
        }

    }
}
