/*
 * First stage of the word-suggestion flow. It checks the wrappers, request, intent, anchor point,
 * locale and query in that order and throws InvalidRequestException with a short reason at the
 * first failure. Only when every check passes does it place a fresh WordSuggestionContext and an
 * empty WordSuggestionResponse into the wrappers. The query check depends on intent: WS_DEFAULT
 * validates the whole string as a one-box query, while the other accepted intents need multi-box
 * form and validate only the tag value that matches the intent. isValidQueryString is the shared
 * content rule for both paths.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.InvalidRequestException;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.tag.TagQ;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.util.PunctuationUtil;
import com.fenvovel.onboard.search.wordsuggestion.util.QueryUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import org.apache.commons.lang.StringUtils;

public class RequestValidator
        extends SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse> {
    /**
     * Inclusive upper bound in String.length units (UTF-16 chars): a 256-char query passes and a
     * 257-char query fails.
     */
    private static final int MAX_QUERY_LENGTH = 256;
    /**
     * Inclusive upper bound on whitespace-separated tokens: 16 tokens pass and 17 fail.
     */
    private static final int MAX_TOKEN_COUNT = 16;

    @Override
    protected void doExecute(final RequestWrapper<WordSuggestionRequest> requestWrapper, final ContextWrapper<WordSuggestionContext> contextWrapper,
            final ResponseWrapper<WordSuggestionResponse> responseWrapper) throws SearchFlowException {
        // Must come first, because every later step dereferences the wrappers.
        checkWrapper(requestWrapper, contextWrapper, responseWrapper);
        WordSuggestionRequest request = requestWrapper.getRequest();
        if (null == request) {
            throw new InvalidRequestException("null request");
        }
        Intent intent = request.getIntent();
        // A null intent matches none of the allowed values and is rejected here, which keeps the
        // intent.equals call below from failing on null.
        if (isInvalidIntent(intent)) {
            throw new InvalidRequestException("invalid intent");
        }
        GeoPoint anchorPoint = request.getAnchorPoint();
        // Rejects a missing anchor point as well as one that its own isValid check refuses.
        if (null == anchorPoint || !anchorPoint.isValid()) {
            throw new InvalidRequestException("invalid anchor point");
        }
        if (null == request.getLocale()) {
            throw new InvalidRequestException("null locale");
        }
        String query = request.getQuery();
        // Null and empty queries are rejected before any intent-specific parsing, so the one-box
        // and multi-box checks always get a non-null string.
        checkQueryString(query);
        // For any intent other than WS_DEFAULT the query must be in multi-box form; a plain string
        // sent with, say, STREET intent fails with "invalid multiple box query".
        if (intent.equals(Intent.WS_DEFAULT)) {
            checkOneBoxQuery(query);
        } else if (QueryUtils.isMultiBoxQuery(query)) {
            checkMultiBoxQuery(query, intent);
        } else {
            throw new InvalidRequestException("invalid multiple box query");
        }
        // Context and response are created only after all checks pass, so a rejected request
        // leaves both wrappers without them.
        setContextAndResponse(requestWrapper, contextWrapper, responseWrapper);
    }

    private void setContextAndResponse(final RequestWrapper<WordSuggestionRequest> requestWrapper, final ContextWrapper<WordSuggestionContext> contextWrapper,
            final ResponseWrapper<WordSuggestionResponse> responseWrapper) {
        WordSuggestionRequest request = requestWrapper.getRequest();
        // maxTimeout is on server side that will override timeout from client
        long timeout = requestWrapper.getMaxTimeout() > 0 ? requestWrapper.getMaxTimeout() : request.getTimeOut();
        // The context is built from the request and the request is then also set on it explicitly
        // before the context is stored in the wrapper.
        WordSuggestionContext context = new WordSuggestionContext(request);
        context.setRequest(request);
        contextWrapper.setContext(context);

        WordSuggestionResponse response = new WordSuggestionResponse();
        responseWrapper.setResponse(response);
    }

    private void checkOneBoxQuery(final String query) throws SearchFlowException {
        if (!isValidQueryString(query)) {
            throw new InvalidRequestException("invalid one box query");
        }
    }

    private void checkMultiBoxQuery(final String query, final Intent intent) throws SearchFlowException {
        // Each intent validates only its own tag: ADMIN uses ADMIN, STREET uses STREET, PLACE uses
        // BRAND and INTERSECTION uses XSTREET; a null or empty value for that tag fails the check.
        TagQ queryTagQ = new TagQ().decode(query);
        if (Intent.ADMIN.equals(intent)) {
            if (!isValidQueryString(queryTagQ.getValue(Tag.ADMIN))) {
                throw new InvalidRequestException("Invalid admin query");
            }
        } else if (Intent.STREET.equals(intent)) {
            if (!isValidQueryString(queryTagQ.getValue(Tag.STREET))) {
                throw new InvalidRequestException("Invalid street query");
            }
        } else if (Intent.PLACE.equals(intent)) {
            if (!isValidQueryString(queryTagQ.getValue(Tag.BRAND))) {
                throw new InvalidRequestException("Invalid place query");
            }
        } else if (Intent.INTERSECTION.equals(intent)) {
            if (!isValidQueryString(queryTagQ.getValue(Tag.XSTREET))) {
                throw new InvalidRequestException("Invalid cross street query");
            }
        } else {
            // WS_DEFAULT is handled by the caller and the other accepted intents are covered
            // above, so this branch fires only if the caller's intent rules and this chain drift
            // apart.
            throw new InvalidRequestException("invalid intent");
        }
    }

    private void checkQueryString(String query) throws SearchFlowException {
        if (null == query) {
            throw new InvalidRequestException("null query");
        }
        // Null has already been excluded, so StringUtils.isEmpty catches only ""; Util.isEmpty
        // applies its own further emptiness test.
        if (StringUtils.isEmpty(query) || Util.isEmpty(query)) {
            throw new InvalidRequestException("empty query");
        }
    }

    private boolean isInvalidIntent(final Intent intent) {
        // Any intent outside these five, including null, counts as invalid.
        return intent != Intent.WS_DEFAULT && intent != Intent.STREET && intent != Intent.PLACE && intent!= Intent.ADMIN && intent != Intent.INTERSECTION;
    }

    private void checkWrapper(final RequestWrapper<WordSuggestionRequest> requestWrapper, final ContextWrapper<WordSuggestionContext> contextWrapper,
            final ResponseWrapper<WordSuggestionResponse> responseWrapper) throws SearchFlowException {
        if (requestWrapper == null) {
            throw new InvalidRequestException("request wrapper is null");
        }

        if (contextWrapper == null) {
            throw new InvalidRequestException("context wrapper is null");
        }

        if (responseWrapper == null) {
            throw new InvalidRequestException("response wrapper is null");
        }
    }

    /**
     * Checks run cheapest-first: empty, then at least one content char, then length, then token
     * count. Example: " , . " fails the content check and a 300-char word fails the length check.
     */
    private boolean isValidQueryString(String queryString) {
        if (StringUtils.isEmpty(queryString)) {
            return false;
        }

        if (!containsValidCharacter(queryString)) {
            return false;
        }

        if (queryString.length() > MAX_QUERY_LENGTH) {
            return false;
        }

        // StringUtils.split with no separator splits on whitespace and drops empty pieces, so "a
        // b" counts as 2 tokens.
        if (StringUtils.split(queryString).length > MAX_TOKEN_COUNT) {
            return false;
        }

        return true;
    }

    private boolean containsValidCharacter(String text) {
        // Returns true at the first char that is neither a Unicode space char nor punctuation per
        // PunctuationUtil, e.g. "!? a" succeeds at 'a' and "!?" fails. Character.isSpaceChar does
        // not cover tab or newline, so those count as content unless PunctuationUtil says
        // otherwise.
        for (char c : text.toCharArray()) {
            if (Character.isSpaceChar(c) || PunctuationUtil.isPunctuationChar(c)) {
                continue;
            }

            return true;
        }

        return false;
    }
}
