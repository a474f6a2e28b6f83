/*
 * Pre-search step that asks the suggestion service for up to ten suggestions for the onebox query
 * and caches them in the onebox context. It is skipped for multibox or light searches, when
 * unification is disabled, or when a tag candidate already in the context has a category, landmark
 * or top-brand subtag. A failed suggestion call is printed and leaves the cached suggestions
 * unset, so the search goes on without them.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class ObtainSuggestionCandidates extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse> {
    /**
     * Upper bound on the suggestions requested, applied even when OneboxConfig.suggestionLimit()
     * is larger.
     */
    private static final int MAX_CANDIDATES = 10;
    /**
     * Subtag types that count as a confident parse and make this step unnecessary.
     */
    private static final List<TokenType> CONFIDENT_TOKEN_TYPE = Arrays
            .asList(TokenType.CATEGORY, TokenType.LANDMARK, TokenType.TOP_BRAND);

    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> context,
            ResponseWrapper<OneboxResponse> responseWrapper) {

        SuggestionRequest suggestionRequest = getSuggestionRequestFromOneboxRequest(requestWrapper, context, responseWrapper);

        RequestWrapper<SuggestionRequest> suggestRequestWrapper = new RequestWrapper<SuggestionRequest>();
        suggestRequestWrapper.setRequest(suggestionRequest);
        suggestRequestWrapper.setDebug(requestWrapper.isDebug());
        // The suggestion call gets its own maximum timeout of 1500, set here rather than taken
        // from the onebox request wrapper.
        suggestRequestWrapper.setMaxTimeout((long)1500);
        ResponseWrapper<SuggestionResponse> suggestResponseWrapper = null;
        try {
            suggestResponseWrapper = ServiceFactory.getSuggestionService().search(suggestRequestWrapper);
        } catch (SearchFlowException e) {
            e.printStackTrace();
            return;
        }
        context.getContext().setCachedSuggestions(suggestResponseWrapper.getResponse().getSuggestion());
    }

	private SuggestionRequest getSuggestionRequestFromOneboxRequest(RequestWrapper<OneboxRequest> requestWrapper,
			ContextWrapper<OneboxContext> context, ResponseWrapper<OneboxResponse> responseWrapper) {
		// Built from the onebox request, after which query, user position, user id and locale are
		// set explicitly.
		SuggestionRequest suggestionRequest = new SuggestionRequest(requestWrapper.getRequest());
		suggestionRequest.setQuery(requestWrapper.getRequest().getQuery());
		suggestionRequest.setUserLat(requestWrapper.getRequest().getLat());
		suggestionRequest.setUserLon(requestWrapper.getRequest().getLon());
		// A configured limit of 20 yields 10, and one of 5 yields 5.
		suggestionRequest.setLimit(Math.min(OneboxConfig.suggestionLimit(), MAX_CANDIDATES));
		suggestionRequest.setUserId(requestWrapper.getRequest().getUserId());
		suggestionRequest.setLocale(requestWrapper.getRequest().getLocale());
		return suggestionRequest;
	}

	@Override
	protected boolean isSkipped(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> context,
			ResponseWrapper<OneboxResponse> responseWrapper) {
		if (requestWrapper.getRequest().isFromMultibox()
				|| requestWrapper.getRequest().isLightSearch()
				|| hasGoodParsingCandidate(context)
				|| !requestWrapper.getRequest().isEnableUnification()) {
			return true;
		}
		return false;
	}

    private boolean hasGoodParsingCandidate(ContextWrapper<OneboxContext> context) {
        // Reads the tag candidates already in the context when this runs; in OneboxCommandFactory
        // this step follows ParsingCommand.
        List<TagCandidate> tagCandidates = context.getContext().getTagCandidates();
        if (CollectionUtils.isNotEmpty(tagCandidates)) {
            for (TagCandidate candidate : tagCandidates) {
                List<TokenType> tokenTypes = candidate.getSubTagTypes();
                if (CollectionUtils.isNotEmpty(tokenTypes)) {
                    // One candidate with any confident subtag type is enough; candidates with no
                    // subtag types are ignored.
                    if (CollectionUtils.containsAny(tokenTypes, CONFIDENT_TOKEN_TYPE)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
