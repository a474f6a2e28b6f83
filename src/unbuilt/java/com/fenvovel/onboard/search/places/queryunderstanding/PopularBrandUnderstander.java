/*
 * Scores a query as a brand search by how many POIs its expanded queries match exactly. When there
 * are hits, the count chooses either an EXACT_BRAND score or the HIGHFREQ_BRAND flag. With no
 * hits, it retries with only the multi-token queries and gives EXACT_BRAND 0.3 on any hit. An
 * IOException yields an empty map.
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

public class PopularBrandUnderstander implements
        QueryUnderstandable<Double> {
    private static int MIN_TOKEN = 2;

    public static String HIGHFREQ_BRAND_KEY = "HIGHFREQ_BRAND";
    public static String EXACT_BRAND_KEY = "EXACT_BRAND";

    public static double EXACT_BRAND_SCORE = 0.3D;

    public static int MIN_FREQ_TOPBRAND = 50;

    public Map<String, Double> understandQuery(PlaceSearchRequest request,
            PlaceSearchContext context) {
        try {
            int hitNum = SearcherFactory.getPoiSearcher().hitNum(
                    POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(
                            context.getExpendedQueries(),
                            context.getQueryLangs()));

            if (hitNum > 0) {
                Map<String, Double> ret = new HashMap<String, Double>();
                // Tiers by count: 1 to 5 hits give 0.1. From 6 to 49 hits the score is 0.02 per
                // hit, so 6 gives 0.12 and 49 gives 0.98. At 50 or more, HIGHFREQ_BRAND 1.0 is
                // returned instead.
                if (hitNum <= 5) {
                    ret.put(EXACT_BRAND_KEY, 0.1D);
                    return ret;
                }
                if (hitNum < MIN_FREQ_TOPBRAND) {
                    ret.put(EXACT_BRAND_KEY, 0.02D * hitNum);
                    return ret;
                }
                if (hitNum >= MIN_FREQ_TOPBRAND) {
                    ret.put(HIGHFREQ_BRAND_KEY, 1.0);
                }
                return ret;
            } else {

                // Reached only with zero exact hits. A null query means no expanded query had two
                // or more tokens, and the map stays empty.
                Query q = getExactQueryWithConstrain(context.getExpendedQueries(), context.getQueryLangs());
                if (q != null && SearcherFactory.getPoiSearcher().hasHit(q)) {
                    Map<String, Double> ret = new HashMap<String, Double>();
                    ret.put(EXACT_BRAND_KEY, EXACT_BRAND_SCORE);
                    return ret;
                }
            }
        } catch (IOException ex) {
        }

        return Collections.emptyMap();
    }

    public static Query getExactQueryWithConstrain(Collection<String> queries,
            Collection<String> langs) throws IOException {
        List<String> expendedQueryList = new ArrayList<String>();

        for (String query : queries) {
            List<String> tokens = UnifiedAnalyzerHelper.extractQueryTokens(POISearcher.getSchemaPlaceQueryBuilder().getPoiSchema(),
                    "NAME_WORDGRAM_EXACT", query);
            // The token count comes from the NAME_WORDGRAM_EXACT analyzer, but the kept query
            // strings go into the exact-match query unchanged, together with the caller's
            // languages.
            if (tokens != null && tokens.size() >= MIN_TOKEN) {
                expendedQueryList.add(query);
            }
        }

        if (expendedQueryList.size() > 0) {
            return POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(expendedQueryList,
                    langs);
        }
        return null;
    }

}
