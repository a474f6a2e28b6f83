/*
 * Flags a place query as a landmark search by asking the POI searcher whether any expanded query
 * is an exact landmark match. When none is, it strips the built-in national park and historic site
 * phrases from each query and asks again with only the queries that changed. A static pattern,
 * compiled once at class load and shared by every call, drives that stripping. A hit yields the
 * single entry LANDMARK with score 1.0; no hit or an IOException yields an empty map.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class LandmarkQueryUnderstander implements
        QueryUnderstandable<Double> {
    private static final Set<String> LANDMARK_QUERY_TOKENS = new HashSet<String>();
    final static Pattern landmarkPattern;

    static {
        // Both token lists must be in the set before the pattern below is built, because the
        // pattern is compiled once and later additions to the set would not reach it.
        LANDMARK_QUERY_TOKENS.addAll(Arrays.asList("national park",
                "parc national", "nationalpark", "parque nacional", "nationaal park",
                "nat'l park", "natl park", "Parco Nazionale"));
        LANDMARK_QUERY_TOKENS.addAll(Arrays.asList("national historic site",
                "natl historic site", "nat'l historic site", "sitio histórico nacional",
                "historische site", "national hist stätte", "nat historische site",
                "sitio hco nacional"));
        // Joins the tokens into one alternation "(a)|(b)|...". Tokens go in unescaped and matching
        // ignores case, so a token matches text with exactly its spelling in any case.
        String pattern = combineToken(LANDMARK_QUERY_TOKENS);
        landmarkPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    public Map<String, Double> understandQuery(PlaceSearchRequest request,
                                                 PlaceSearchContext context) {
        try {

            boolean hasHit = SearcherFactory.getPoiSearcher().hasHit(POISearcher.getSchemaPlaceQueryBuilder().getLandmarkExactMatchQuery(
                    context.getExpendedQueries(), null, context.getQueryLangs()));

            if(!hasHit) {
                // This fallback runs only after a miss. When no query contains a landmark phrase,
                // the set is empty and the second search is skipped.
                Set<String> normalizedLandmarkQueries = normalizeLandmarkQuery(context.getExpendedQueries());

                if(!normalizedLandmarkQueries.isEmpty())
                    hasHit = SearcherFactory.getPoiSearcher().hasHit(POISearcher.getSchemaPlaceQueryBuilder().getLandmarkExactMatchQuery(
                            normalizedLandmarkQueries, null, context.getQueryLangs()));
            }

            if (hasHit) {
                Map<String, Double> ret = new HashMap<String, Double>();
                ret.put("LANDMARK", 1.0);
                return ret;
            } else {
                return Collections.emptyMap();
            }
        } catch (IOException ex) {
            return Collections.emptyMap();
        }
    }

    /**
     * Note, only pass landmark query in.
     */
    public static Set<String> normalizeLandmarkQuery(Set<String> query){
        Set<String> queryList = new HashSet<String>();
        for (String candQuery : query) {
            // Keeps only forms that changed beyond letter case. Example: "Yosemite National Park"
            // loses "National Park", and the leftover "Yosemite " is trimmed to "Yosemite". That
            // differs from the input, so it is added.
            if (!normalizeLandmarkQuery(candQuery).equalsIgnoreCase(candQuery)){
                queryList.add(normalizeLandmarkQuery(candQuery));
            }
        }
        return queryList;
    }

    private static String normalizeLandmarkQuery(String query) {
        // Removes every token match, then collapses the whitespace runs left behind into single
        // spaces and trims the ends.
        return landmarkPattern.matcher(query).replaceAll("").replaceAll("\\s+", " ").trim();
    }

    private static String combineToken(Set<String> tokens) {
        StringBuffer p = new StringBuffer();
        for (String t : tokens) {
            p.append("(").append(t).append(")|");
        }
        // Drops the trailing "|" after the last alternative. An empty token set gives an empty
        // pattern string.
        if (p.length() > 0) {
            p.setLength(p.length() - 1);
        }
        return p.toString();
    }

}
