/*
 * Scores how strongly a place query names a brand by counting indexed places whose names exactly
 * match the context's expanded query variants. The hit count picks the key and weight of a
 * one-entry map. When the count is zero, it retries with only the variants that analyze into at
 * least MIN_TOKEN word-gram tokens. An IOException from the searcher, or no hit in either pass,
 * yields an empty map.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.Query;

public class PopularBrandUnderstander implements QueryUnderstandable<Double> {

    /**
     * Fewest NAME_WORDGRAM_EXACT tokens a variant needs to take part in the fallback exact query.
     */
    private static int MIN_TOKEN = 2;
    public static final String HIGHFREQ_BRAND_KEY = "HIGHFREQ_BRAND";
    public static final String EXACT_BRAND_KEY = "EXACT_BRAND";
    public static final double EXACT_BRAND_SCORE = 0.3; //Score of exact brand match with full query terms
    /**
     * Hit count at which a match is treated as a top brand and reported under HIGHFREQ_BRAND_KEY
     * instead of EXACT_BRAND_KEY.
     */
    public static final int MIN_FREQ_TOPBRAND = 50;

    @Override
    public Map<String, Double> understandQuery(PlaceSearchRequest query, PlaceSearchContext context) {
        try {
            int highFreqCount = SearcherFactory.getPoiSearcher().hitNum(POISearcher.getSchemaPlaceQueryBuilder()
                    .getExactMatchQuery(context.getExpendedQueries(), context.getQueryLangs()));
            if (highFreqCount > 0) { // exact brand match
                Map<String, Double> brandMap = new HashMap<>();
                if (highFreqCount <= 5) {//Few exact matches, only boost 0.1
                    brandMap.put(EXACT_BRAND_KEY, 0.1);
                    return brandMap;
                } else if (highFreqCount < MIN_FREQ_TOPBRAND) {//Boost grows with the number of exact matches
                    // The boost is linear in the count for 6 to 49 hits: 6 hits give 0.12, 20 give
                    // 0.4 and 49 give 0.98.
                    brandMap.put(EXACT_BRAND_KEY, 0.02 * highFreqCount);
                    return brandMap;
                } else if (highFreqCount >= MIN_FREQ_TOPBRAND) {//top brands have large boost
                    brandMap.put(HIGHFREQ_BRAND_KEY, 1.0);
                }
                return brandMap;
            }
            //Fall back to exact match on expanded queries with enough tokens
            Query exactQuery = getExactQueryWithConstrain(context.getExpendedQueries(), context.getQueryLangs());
            // getExactQueryWithConstrain returns null when no variant has enough tokens, so the
            // null check must run before hasHit.
            if (exactQuery != null && SearcherFactory.getPoiSearcher().hasHit(exactQuery)) {
                Map<String, Double> brandMap = new HashMap<>();
                brandMap.put(EXACT_BRAND_KEY, EXACT_BRAND_SCORE);
                return brandMap;
            }
        } catch (IOException ex) {

        }
        return Collections.emptyMap();
    }

    /**
     * Builds an exact-match query from only the variants whose NAME_WORDGRAM_EXACT analysis gives
     * at least MIN_TOKEN tokens, so a variant that analyzes to one token never counts. Returns
     * null when no variant qualifies.
     */
    public static Query getExactQueryWithConstrain(Collection<String> poi, Collection<String> queryLangs) throws IOException {
        List<String> poiWithConstrain = new ArrayList<>();
        for (String expendedPOI : poi) {
            List<String> queryTokens = UnifiedAnalyzerHelper.extractQueryTokens(POISearcher.getSchemaPlaceQueryBuilder().getPoiSchema(),
                    "NAME_WORDGRAM_EXACT", expendedPOI);
            
            if (queryTokens == null || queryTokens.size()<MIN_TOKEN)
            {
                continue;
            }
            poiWithConstrain.add(expendedPOI);
        }
        if (poiWithConstrain.size() > 0) {
            return POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(poiWithConstrain, queryLangs);
        }
        return null;
    }
}
