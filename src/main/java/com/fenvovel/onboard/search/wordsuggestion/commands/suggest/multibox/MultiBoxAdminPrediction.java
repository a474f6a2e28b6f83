/*
 * A word-suggestion step in the multibox family that clears the inherited timeoutCheck flag and
 * reports itself skipped for every request. Because isSkipped always returns true, the request,
 * context and response wrappers pass through without change.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest.multibox;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;

public class MultiBoxAdminPrediction extends MultiBoxPrediction {
	public MultiBoxAdminPrediction() {
		this.timeoutCheck = false;
	}
	
	@Override
	protected boolean isSkipped(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper, ResponseWrapper<WordSuggestionResponse> responseWrapper) {
		return true;
	}

	@Override
	protected void doExecute(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper, ResponseWrapper<WordSuggestionResponse> responseWrapper) throws SearchFlowException {

	}
}
