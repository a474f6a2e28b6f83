/*
 * Scores a place query as a brand by counting exact-name matches in the POI index. A match inside
 * a MAX_RADIUS geohash area around the anchors or search point yields EXACT_BRAND at 0.3. Failing
 * that, at least 50 matches with no geo limit yields HIGHFREQ_BRAND at 1.0. Failing that, when
 * word-gram checking is on, an exact match over only the expanded queries with two or more
 * word-gram tokens yields EXACT_BRAND. Each result map holds at most one key, and no signal or an
 * IOException gives an empty map; the two-argument entry point always enables the word-gram step.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;

public class ContextualPopularBrandUnderstander implements QueryUnderstandable<Double> {

    /**
     * Fewest NAME_WORDGRAM_EXACT tokens a query must analyse into for getExactQueryWithConstrain
     * to keep it.
     */
    private static int MIN_TOKEN = 2;
    public static final String HIGHFREQ_BRAND_KEY = "HIGHFREQ_BRAND";
    public static final String EXACT_BRAND_KEY = "EXACT_BRAND";
    public static final double EXACT_BRAND_SCORE = 0.3;
    /**
     * Global exact-match hit count at which a query counts as a high-frequency brand; the
     * comparison is inclusive.
     */
    public static final int MIN_FREQ_TOPBRAND = 50;
    public static final double MAX_RADIUS = 80D;

    public ContextualPopularBrandUnderstander() {
    }

    @Override
    public Map<String, Double> understandQuery(PlaceSearchRequest request, PlaceSearchContext context) {
        return understandQuery(request, context, true);
    }

    public Map<String, Double> understandQuery(PlaceSearchRequest request, PlaceSearchContext context, boolean enableWordGram) {
        try {
            Query exactMatchQuery = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(context.getExpendedQueries(), context.getQueryLangs());
            Query geoHashQuery = null;
            // Anchors take priority; the request's lat/lon are used only when the anchor
            // collection is null or empty.
            if (CollectionUtils.isNotEmpty(request.getAnchors())) {
                geoHashQuery = PlaceGeoQueryHelper.getGeoHashQuery(request.getAnchors(), MAX_RADIUS);
            } else {
                geoHashQuery =  PlaceGeoQueryHelper.getGeoHashQuery(request.getSearchLat(), request.getSearchLon(), MAX_RADIUS);
            }
            // MUST on both clauses, so a hit has to match the exact name and also fall inside the
            // geohash area.
            Query nearbyExactQuery = QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, exactMatchQuery, geoHashQuery);
            if (SearcherFactory.getPoiSearcher().hitNum(nearbyExactQuery) > 0) {
                Map<String, Double> ret = new HashMap<>();
                ret.put(EXACT_BRAND_KEY, EXACT_BRAND_SCORE);
                return ret;
            } else {
                // Reached only when nothing matches nearby: 50 or more hits anywhere gives
                // HIGHFREQ_BRAND, while 49 falls through to the word-gram step.
                if (SearcherFactory.getPoiSearcher().hitNum(exactMatchQuery) >= MIN_FREQ_TOPBRAND) {
                    Map<String, Double> ret = new HashMap<>();
                    ret.put(HIGHFREQ_BRAND_KEY, 1.0D);
                    return ret;
                } else if (enableWordGram) {
                    // weakQuery is null when no expanded query has two or more tokens, and this
                    // branch then returns nothing.
                    Query weakQuery = getExactQueryWithConstrain(context.getExpendedQueries(), context.getQueryLangs());
                    if (weakQuery != null && SearcherFactory.getPoiSearcher().hasHit(weakQuery)) {
                        Map<String, Double> ret = new HashMap<>();
                        ret.put(EXACT_BRAND_KEY, EXACT_BRAND_SCORE);
                        return ret;
                    }
                }
            }
        } catch (IOException e) {
            // An IOException from the query builder or searcher is swallowed and the method falls
            // through to the empty map.
            ;
        }

        return Collections.emptyMap();
    }

    /**
     * Tokens are only counted here and the original query text goes into the match: "blue bottle"
     * with two tokens is kept, while a one-token query is dropped. Returns null when no query
     * survives, otherwise one exact-match query over the survivors.
     */
    public static Query getExactQueryWithConstrain(Collection<String> cQueries, Collection<String> cLangs) throws IOException {
        List<String> constrainQueries = new ArrayList<>();
        Iterator queryIt = cQueries.iterator();

        while(queryIt.hasNext()) {
            String query = (String)queryIt.next();
            List<String> tokens = UnifiedAnalyzerHelper.extractQueryTokens(POISearcher.getSchemaPlaceQueryBuilder().getPoiSchema(), "NAME_WORDGRAM_EXACT", query);
            if (tokens != null && tokens.size() >= MIN_TOKEN) {
                constrainQueries.add(query);
            }
        }

        if (constrainQueries.size() > 0) {
            return POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(constrainQueries, cLangs);
        } else {
            return null;
        }
    }
}
