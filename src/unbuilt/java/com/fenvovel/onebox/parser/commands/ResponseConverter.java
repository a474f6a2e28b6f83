/*
 * Builds the ParserResponse from the context. It moves every path that is not exact from the path
 * list to the context's failed list, then copies the path list, failed list and log map into the
 * response. When RegionIDCommand flagged every country as filtered out, the response gets an empty
 * path list instead.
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
    protected void doExecute(
            RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
    	
    	ParserResponse parserResponse = new ParserResponse();
    	// The response is set on the wrapper first and filled afterwards.
    	responseWrapper.setResponse(parserResponse);
    	
    	List<ParsedPath> pathList = contextWrapper.getContext().getPathList();
    	if (pathList != null && !pathList.isEmpty()) {
    		List<ParsedPath> resetPathList = new ArrayList<ParsedPath>();
    		for (int i = 0; i < pathList.size(); i++) {
    			ParsedPath path = pathList.get(i);
    			// Exact paths keep their relative order; inexact ones are appended after whatever
    			// the failed list already holds.
    			if (!path.isExactPath()) {
    				contextWrapper.getContext().getFailedList().add(path);
    			} else {
    				resetPathList.add(path);
    			}
    		}
    		contextWrapper.getContext().setPathList(resetPathList);
    	}
    	
    	parserResponse.setPathList(contextWrapper.getContext().getPathList());
    	parserResponse.setFailedList(contextWrapper.getContext().getFailedList());
    	parserResponse.setLogMap(contextWrapper.getContext().getLogMap());
    	
    	// Only the response's list is replaced; the context keeps its paths, and the failed list
    	// and log map still go out.
    	if(contextWrapper.getContext().isAllCountriesFilteredOut()){
    		parserResponse.setPathList(new ArrayList<ParsedPath>());
    	}
    }
}
