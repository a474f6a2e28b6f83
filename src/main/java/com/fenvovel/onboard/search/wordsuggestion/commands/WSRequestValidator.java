/*
 * First preprocessing command. It throws SearchFlowException with a message and an error code for
 * each kind of bad input: no word suggestion searcher, a null wrapper, request or query, an empty
 * query, an invalid anchor point, a null locale, or an unsupported intent. Overlong queries are
 * trimmed in place rather than rejected. Only when every check passes does it install a fresh
 * context carrying the request timeout, together with an empty response, for the later commands.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.util.WSStringUtil;

import org.apache.commons.lang.StringUtils;

public class WSRequestValidator
        extends
        SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse> {
    /**
     * The query is first cut to 80 characters, and then, if needed, to 10 whitespace-separated
     * tokens.
     */
    private static final int MAX_QUERY_LENGTH = 80;
    private static final int MAX_TOKEN_COUNT = 10;

    @Override
    protected void doExecute(
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper,
            ResponseWrapper<WordSuggestionResponse> responseWrapper)
            throws SearchFlowException {
        // Checked before the wrappers, so a missing searcher reports WORD_SUGGESTION_NOT_SUPPORTED
        // even for a null request.
        if (null == SearcherFactory.getWordSuggestionSearcher()) {
            throw new SearchFlowException("null word sugestion searcher",
                    "WORD_SUGGESTION_NOT_SUPPORTED");
        }
        if (requestWrapper == null
                || contextWrapper == null
                || responseWrapper == null) {
            throw new SearchFlowException("Null object", "REQ_INVALID");
        }
        WordSuggestionRequest request = requestWrapper.getRequest();
        if (request == null) {
            throw new SearchFlowException("Null object", "REQ_INVALID");
        }
        String query = request.getQuery();
        if (query == null) {
            throw new SearchFlowException("Query is null",
                    "REQ_INVALID");
        }
        if (WSStringUtil.isEmpty(query)) {
            throw new SearchFlowException("empty query", "REQ_INVALID");
        }
        // Trimming changes the request before the anchor, locale and intent checks run, so it
        // stays trimmed even if one of those checks then throws.
        validateQuery(request);
        GeoPoint geoPoint = request.getAnchorPoint();
        if (null == geoPoint || !geoPoint.isValid()) {
            throw new SearchFlowException("Invalid anchor point", "REQ_INVALID");
        }
        if (null == request.getLocale()) {
            throw new SearchFlowException("Invalid locale", "REQ_INVALID");
        }

        if (!isValidIntent(request.getIntent())) {
            throw new SearchFlowException("Invalid intent", "REQ_INVALID");
        }
        // The context and response are created only here, after all checks, and the parsing,
        // search and result commands read them.
        contextWrapper.setContext(new WordSuggestionContext(request.getTimeOut()));
        responseWrapper.setResponse(new WordSuggestionResponse());
    }

    /**
     * A null intent matches none of the five values and is therefore rejected.
     */
    private boolean isValidIntent(Intent intent) {
        return intent == Intent.WS_DEFAULT ||
                intent == Intent.STREET ||
                intent == Intent.PLACE ||
                intent == Intent.ADMIN ||
                intent == Intent.INTERSECTION;
    }

    /**
     * A 100-character query keeps its first 80 characters, which may cut a word in half. If more
     * than ten tokens then remain, the query is rebuilt from the first ten, each followed by one
     * space. For example, "a b c d e f g h i j k l" becomes "a b c d e f g h i j " with a trailing
     * space. Queries of ten or fewer tokens keep their original spacing.
     */
    private void validateQuery(WordSuggestionRequest request) {
        String query = request.getQuery();
        if (query.length() > MAX_QUERY_LENGTH) {
            query = query.substring(0, MAX_QUERY_LENGTH);
            request.setQuery(query);
        }
        String[] tokens = StringUtils.split(query);
        if (tokens.length > MAX_TOKEN_COUNT) {
            StringBuilder queryStr = new StringBuilder();
            int i = 0;
            while (i < MAX_TOKEN_COUNT) {
                queryStr.append(tokens[i++]).append(" ");
            }
            request.setQuery(queryStr.toString());
        }

    }

}
