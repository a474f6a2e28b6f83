/*
 * Prepares the query forms used by geocoding suggestions: a lowercased copy of the raw query, a
 * street-standardized form, and a flag telling whether the two differ. All three go into a new
 * QueryRepository on the context, replacing any earlier one; nothing is written to the response.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.QueryUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class GeocodingSuggestionQueryRewriter extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {

    /**
     * rewrite query.
     *
     * @param requestWrapper
     *            requestWrapper
     * @param contextWrapper
     *            contextWrapper
     * @param responseWrapper
     *            responseWrapper
     * @throws SearchFlowException
     *             SearchFlowException
     */
    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String origQuery = request.getQuery().toLowerCase(Locale.ROOT);
        // Standardization starts from the original-case query, not the lowercased copy.
        String stdStreetQuery = QueryUtil.getStdStreetQuery(request, request.getQuery());
        context.setQueryRepository(new SuggestionContext.QueryRepository(origQuery, stdStreetQuery, isDiff(origQuery, stdStreetQuery)));
    }

    /**
     * True when either string is null, the lengths differ or the texts differ ignoring case; case
     * alone never counts, so "main st" against "Main St" gives false.
     */
    private boolean isDiff(String query, String stdQuery) {
        if (null == query || null == stdQuery || query.length() != stdQuery.length() || !StringUtils.equalsIgnoreCase(query, stdQuery)) {
            return true;
        }
        return false;
    }
}
