/*
 * Rejects a malformed suggestion request with InvalidRequestException, checking in a fixed order:
 * the three wrappers, then the request, then the query. The wrappers are checked before getRequest
 * is called, so a missing wrapper gets its own message and is never dereferenced. The query must
 * be non-empty, at most 256 characters once trimmed, and split into at most 16
 * whitespace-separated tokens.
 */
package com.fenvovel.onboard.search.autosuggest.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.InvalidRequestException;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;

import org.apache.commons.lang.StringUtils;

public class RequestValidator extends
                             SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>
{

    /**
     * The length is measured after trimming, so leading and trailing whitespace does not count
     * toward the limit.
     */
    private static final int MAX_QUERY_LENGTH = 256;

    /**
     * Runs of whitespace between words do not add empty tokens to this count.
     */
    private static final int MAX_TOKEN_COUNT = 16;

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException
    {
        checkWrapper(requestWrapper, contextWrapper, responseWrapper);
        validateRequest(requestWrapper);
    }

    private void validateRequest(RequestWrapper<SuggestionRequest> requestWrapper) throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        if (null == request)
        {
            throw new InvalidRequestException("null request");
        }
        validateQuery(request);
    }

    private void validateQuery(SuggestionRequest request) throws SearchFlowException
    {
        String query = request.getQuery();
        // This is true only for null or ""; a query of only spaces passes here, trims to "", has
        // length 0 and splits into zero tokens, so it is accepted.
        if (StringUtils.isEmpty(query))
        {
            throw new InvalidRequestException("null query or query is emtpy");
        }
        query = StringUtils.trim(query);
        // Example: 300 characters with two leading spaces trims to 298, which is over 256 and is
        // rejected.
        if (query.length() > MAX_QUERY_LENGTH)
        {
            throw new InvalidRequestException("invalid query");
        }
        // Example: "a  b c" splits into three tokens, because consecutive spaces act as one
        // separator.
        String[] tokens = StringUtils.split(query);
        if (tokens.length > MAX_TOKEN_COUNT)
        {
            throw new InvalidRequestException("invalid query");
        }
    }

    private void checkWrapper(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException
    {
        if (requestWrapper == null)
        {
            throw new InvalidRequestException("request wrapper is null");
        }
        if (contextWrapper == null)
        {
            throw new InvalidRequestException("context wrapper is null");
        }
        if (responseWrapper == null)
        {
            throw new InvalidRequestException("response wrapper is null");
        }
    }
}
