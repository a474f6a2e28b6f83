package com.fenvovel.onboard.search.unifiedautosuggest;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;

/**
 * SuggestionGenerator base class of the suggestion generators.
 * every different type of suggestion should implements this class.
 */
public interface SuggestionGenerator
{
	/**
	 * generate suggestion
	 *
	 * @param requestWrapper
	 * @param contextWrapper
	 * @param responseWrapper
	 * @return
	 * @throws SearchFlowException
	 */
	public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
			ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
			throws SearchFlowException;
}
