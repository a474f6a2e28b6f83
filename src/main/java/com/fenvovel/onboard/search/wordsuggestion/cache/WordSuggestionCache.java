/*
 * Keeps up to twenty recent word-suggestion results, keyed by query, location cell, locale and
 * intent. set snapshots a finished request, its context and its response into a WordResult. get
 * looks up a WordRequest under the same key, first calling ensureResult, which runs the
 * word-suggestion service through ServiceFactory when the key is absent. getCachedItemList exposes
 * all stored entries for scanning, which CacheCommand does when it looks for an earlier context,
 * and getInstance returns the one shared instance.
 */
package com.fenvovel.onboard.search.wordsuggestion.cache;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.wordsuggestion.api.internal.WordRequest;
import com.fenvovel.onboard.search.wordsuggestion.api.internal.WordResult;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.search.commons.logging.SLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WordSuggestionCache {
    private static final char KEY_DELIMITER = '+';
    private static final int DEFAULT_GEOHASH_LEN = 6;

    /**
     * Entry cap for the LRU map below; the twenty-first key evicts the entry used least recently.
     */
    private static final int DEFAULT_CACHE_SIZE = 20;
    private Map<String, WordResult> resultCache = new ConcurrentLinkedHashMap.Builder<String, WordResult>()
            .maximumWeightedCapacity(DEFAULT_CACHE_SIZE).build();

    /**
     * Copies the values into a new list, so callers can iterate or change it without touching the
     * map.
     */
    public List<WordResult> getCachedItemList() {
        List<WordResult> list = new ArrayList<>();
        Collection<WordResult> resultsList = resultCache.values();
        for (WordResult item : resultsList) {
            list.add(item);
        }
        return list;
    }

    /**
     * A null request yields null, as does a key with nothing stored after ensureResult has run.
     */
    public WordResult get(WordRequest request) {
        if (null == request) {
            return null;
        }

        ensureResult(request);

        String key = generateKey(request);
        return resultCache.get(key);
    }

    /**
     * If any argument is null, nothing is stored. The key comes from the same generateKey as get,
     * so a WordRequest with equal query, locale, anchor and intent finds this entry.
     */
    public void set(WordSuggestionRequest request, WordSuggestionContext wsContext,
                    WordSuggestionResponse response) {
        if (null == request || null == wsContext || null == response) {
            return;
        }

        String key = generateKey(request.getQuery(), request.getLocale(),
                request.getAnchorPoint(), request.getIntent());
        WordResult result = copyCachedItem(request, wsContext, response);
        resultCache.put(key, result);
    }

    /**
     * The stored request keeps only locale language and country (the variant is dropped), query,
     * anchor coordinates, limit and intent. The response is copied through its copy constructor,
     * but the context is stored by reference, so later changes to it show in the cache. A null
     * locale or anchor on the request throws NullPointerException here.
     */
    private WordResult copyCachedItem(WordSuggestionRequest request,
                                      WordSuggestionContext wsContext, WordSuggestionResponse response) {

        WordResult result = new WordResult();

        WordSuggestionRequest wsRequest = new WordSuggestionRequest();
        wsRequest.setLocale(new Locale(request.getLocale().getLanguage(),
                request.getLocale().getCountry()));
        wsRequest.setQuery(request.getQuery());
        wsRequest.setAnchorPoint(new GeoPoint(request.getAnchorPoint().getLat(),
                request.getAnchorPoint().getLon()));
        wsRequest.setLimit(request.getLimit());
        wsRequest.setIntent(request.getIntent());
        result.setWsRequest(wsRequest);

        WordSuggestionResponse wsResponse = new WordSuggestionResponse(response);
        result.setWsResponse(wsResponse);
        result.setWsContext(wsContext);

        return result;
    }

    private String generateKey(WordRequest request) {
        return generateKey(request.getQuery(), request.getLocale(),
                request.getAnchorPoint(), request.getIntent());
    }

    /**
     * Calls search only on a miss, so a cached key never triggers a service call.
     */
    private void ensureResult(WordRequest request) {
        String key = generateKey(request);
        if (resultCache.containsKey(key)) {
            return;
        }

        search(request);
    }

    /**
     * Anchor and locale are shared with the incoming request, not copied. The service-request
     * fields are taken only when a base request is present; otherwise they stay at the new
     * request's defaults.
     */
    private WordSuggestionRequest buildRequest(WordRequest request) {
        WordSuggestionRequest sgRequest = new WordSuggestionRequest();
        sgRequest.setQuery(request.getQuery());
        sgRequest.setAnchorPoint(request.getAnchorPoint());
        sgRequest.setLocale(request.getLocale());
        sgRequest.setIntent(request.getIntent());

        ServiceRequest base = request.getServiceRequest();
        if (null != base) {
            sgRequest.setAddressDataSources(base.getAddressDataSources());
            sgRequest.setEnablePersonalization(base.isEnablePersonalization());
            sgRequest.setLanguageContext(base.getLanguageContext());
            sgRequest.setLocationContext(base.getLocationContext());
            sgRequest.setSearchComponent(base.getSearchComponent());
            sgRequest.setSearchMode(base.getSearchMode());
        }
        return sgRequest;
    }

    /**
     * Any SearchFlowException is logged and not rethrown, so get still goes on to its lookup. The
     * response is cast to WordSuggestionResponse, which assumes the service returns that type.
     */
    private void search(WordRequest request) {

        WordResult result = new WordResult();

        try {
            WordSuggestionRequest sgRequest = buildRequest(request);
            ResponseWrapper rw =
                    ServiceFactory.getWordSuggestionService()
                            .search(new RequestWrapper<>(sgRequest));

            result.setWsRequest(sgRequest);
            if (null != rw) {
                result.setWsResponse((WordSuggestionResponse) rw.getResponse());
            }
        } catch (SearchFlowException ex) {
            SLog.logger.error("can't find any results for request " + request.toString(), ex);
        }

    }

    /**
     * Unlike NameCandidateCache keys, parts are not lowercased and the location is not checked for
     * validity. Example: "pizza", Locale.US and a point give "pizza+<6-char geohash>+en_US+"
     * followed by the intent string. Null parts are left out.
     */
    public static String generateKey(String query, Locale locale, GeoPoint location, Intent intent) {
        StringBuilder builder = new StringBuilder();
        if (null != query) {
            builder.append(query).append(KEY_DELIMITER);
        }
        if (null != location) {
            String geohash = GeohashHelper.getGeohash(location.getLat(), location.getLon(), DEFAULT_GEOHASH_LEN);
            builder.append(geohash).append(KEY_DELIMITER);
        }
        if (null != locale) {
            builder.append(locale.toString()).append(KEY_DELIMITER);
        }
        if (null != intent) {
            builder.append(intent.toString());
        }
        return builder.toString();
    }

    public static WordSuggestionCache getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Lazy holder; class initialization creates the single instance thread-safely on first use.
     */
    private static class Holder {
        public static final WordSuggestionCache INSTANCE = new WordSuggestionCache();
    }

}
