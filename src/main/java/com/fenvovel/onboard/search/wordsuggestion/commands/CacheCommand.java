/*
 * Searches the shared WordSuggestionCache for an earlier result whose context can seed the current
 * request and attaches that context as the cached context. A cached item counts when its stored
 * request has equal locale, intent and limit and an anchor in the same 6-character geohash cell.
 * Its original query must also be a prefix of the current one, at most three characters shorter.
 * The smallest gap wins, and ties go to the item later in the list. The context is changed only
 * when a match is found.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.wordsuggestion.api.internal.WordResult;
import com.fenvovel.onboard.search.wordsuggestion.cache.WordSuggestionCache;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CacheCommand extends SearchFlowCommand<WordSuggestionRequest,
        WordSuggestionContext, WordSuggestionResponse> {
    private static final int DEFAULT_GEOHASH_LEN = 6;
    /**
     * Largest number of extra trailing characters allowed between a cached query and the current
     * one.
     */
    private static final int MAX_EDIT_DISTANCE = 3;

    @Override
    protected void doExecute(RequestWrapper<WordSuggestionRequest> requestWrapper,
                             ContextWrapper<WordSuggestionContext> contextWrapper,
                             ResponseWrapper<WordSuggestionResponse> responseWrapper) throws SearchFlowException {
        WordSuggestionRequest request = requestWrapper.getRequest();
        WordSuggestionContext context = contextWrapper.getContext();

        WordSuggestionContext recentContext = getRecentContext(request, context);
        if (null != recentContext) {
            setCachedItems(recentContext, context);
        }
    }

    /**
     * The bound tightens as matches are found, and <= lets a later equal match replace an earlier
     * one. Example: for "pizz", cached "pi" (gap 2) is taken first, then cached "piz" (gap 1)
     * replaces it.
     */
    private WordSuggestionContext getRecentContext(WordSuggestionRequest request, WordSuggestionContext context) {

        List<WordResult> results = WordSuggestionCache.getInstance().getCachedItemList();
        WordResult targetResult = null;

        int maxEditDistance = MAX_EDIT_DISTANCE;
        for (WordResult cachedItem : results) {
            if (matches(cachedItem.getWsRequest(), request)) {
                int editDistance = calQueryEditDistance(cachedItem.getWsContext(), context);
                if (editDistance <= maxEditDistance) {
                    maxEditDistance = editDistance;
                    targetResult = cachedItem;
                }
            }
        }

        return targetResult == null ? null : targetResult.getWsContext();

    }

    private void setCachedItems(WordSuggestionContext recentContext,
                                WordSuggestionContext context) {
        context.setCachedContext(recentContext);
    }

    /**
     * StringUtils.startsWith handles nulls: two null queries count as a prefix, and one null does
     * not. The gap is the length difference. For cached "caf" and current "cafe" it is 1. For "c"
     * and "cafe b" it is 5, and MAX_VALUE then fails the caller's bound.
     */
    private int calQueryEditDistance(WordSuggestionContext contextA, WordSuggestionContext contextB) {
        if (null == contextA || null == contextB) {
            return -1;
        }

        if (!StringUtils.startsWith(contextB.getOriginalQuery(), contextA.getOriginalQuery())) {
            return Integer.MAX_VALUE;
        }

        int editDistance = contextB.getOriginalQuery().length() - contextA.getOriginalQuery().length();

        if (editDistance > MAX_EDIT_DISTANCE) {
            return Integer.MAX_VALUE;
        }

        return editDistance;
    }


    /**
     * Locale and intent are compared with equals on the cached request, so a null there throws.
     * The anchors must fall in the same 6-character geohash cell.
     */
    private boolean matches(WordSuggestionRequest currrentRequest, WordSuggestionRequest anotherRequest) {
        if (null == currrentRequest || null == anotherRequest) {
            return false;
        }

        if (!currrentRequest.getLocale().equals(anotherRequest.getLocale())) {
            return false;
        }
        if (!currrentRequest.getIntent().equals(anotherRequest.getIntent())) {
            return false;
        }

        if (!GeohashHelper.isInSameGeohash(currrentRequest.getAnchorPoint(), anotherRequest.getAnchorPoint(), DEFAULT_GEOHASH_LEN)) {
            return false;
        }

        if (currrentRequest.getLimit() != anotherRequest.getLimit()) {
            return false;
        }

        return true;
    }

}
