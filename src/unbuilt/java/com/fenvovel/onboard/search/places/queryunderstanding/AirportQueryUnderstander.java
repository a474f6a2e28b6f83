/*
 * Detects airport queries. CategoryTokenUnderstander tags the query tokens, and if any carries the
 * airport category, queryRewrite keeps the remaining tokens that are not stop words.
 * understandQuery sends them as an airport wordgram query, in languages picked from the search
 * location, and any POI hit yields an AIRPORT score. Separate helpers test whether the query
 * tokens, or the query as a prefix, match indexed airport codes. The only shared state is the
 * static stop-word set and the language default, filled at class load.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.commons.knowledge.InsensitiveCategoryHelper;
import com.fenvovel.onboard.commons.utils.PoiMultilangHelper;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;

/**
 * If the query contains an airport category word, the remaining tokens (without stop words)
 * are checked against airport names; a hit marks the query as an airport query.
 */
public class AirportQueryUnderstander implements QueryUnderstandable<Double> {
    public static int AIRPORT_CATEGORY_ID = InsensitiveCategoryHelper.AIRPORT_CATEGORY;

    /**
     * Entries must be lowercase, because isStopword lowercases the token before the lookup.
     */
    private static Set<String> AIRPORT_STOP_WORDS = new HashSet<String>();

    private static Collection<String> DEFAULT_LANG = Arrays.asList("ENG");

    static {
        AIRPORT_STOP_WORDS.addAll(Arrays.asList("international", "int'l", "intl", "internacional", "internazionale", "internationale"));
        AIRPORT_STOP_WORDS.addAll(Arrays.asList("di", "de"));
    }

    /**
     * Returns {"AIRPORT": 1.0} on a hit. It returns null, not an empty map, when there is no
     * airport token, the rewrite is empty, nothing matches or an IOException occurs.
     */
    @Override
    public Map<String, Double> understandQuery(PlaceSearchRequest request, PlaceSearchContext context) {
        String rewritedQuery = queryRewrite(request,context);
        if (rewritedQuery != null && !rewritedQuery.isEmpty()) {
            Collection<String> qLangs = getQueryLanguage(request);
            try {
                Query query = POISearcher.getSchemaPlaceQueryBuilder().getAirportWordgramQuery(Arrays.asList(rewritedQuery), qLangs, null);
                boolean b = SearcherFactory.getPoiSearcher().hasHit(query);
                if (b) {
                    Map<String, Double> ret = new HashMap<String, Double>();
                    ret.put("AIRPORT", 1.0);
                    return ret;
                }
            } catch (IOException e) {
            }

        }
        return null;

    }

    /**
     * A null list gives false; the result is true as soon as any token's category list holds the
     * airport id.
     */
    public static boolean containsAirport(List<QueryTokenUnderstanding> understandings) {
        if (understandings != null) {
            for (QueryTokenUnderstanding qu : understandings) {
                if (qu.getCategoryIdList() != null && qu.getCategoryIdList().contains(AIRPORT_CATEGORY_ID)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isStopword(String token) {
        if (AIRPORT_STOP_WORDS.contains(token.toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * For example, "springfield international airport", with "airport" tagged as airport, becomes
     * "springfield". Returns null without an airport token, and "" when every token is dropped.
     * Token tagging uses context.getQueryLangs, while the later search uses location-derived
     * languages.
     */
    public static String queryRewrite(PlaceSearchRequest searchRequest, PlaceSearchContext context) {
        List<QueryTokenUnderstanding> understandings = CategoryTokenUnderstander.recognizeCategoryToken(searchRequest.getQuery(), context.getQueryLangs());
        if (containsAirport(understandings)) {
            StringBuffer sb = new StringBuffer();
            for (QueryTokenUnderstanding qu : understandings) {
                if (qu.getCategoryIdList() != null && !qu.getCategoryIdList().isEmpty() && qu.getCategoryIdList().contains(AIRPORT_CATEGORY_ID)) {
                    continue;
                }
                if (isStopword(qu.getToken())) {
                    continue;
                }
                sb.append(qu.getToken()).append(" ");
            }
            return sb.toString().trim();
        }
        return null;
    }

    /**
     * In the NA region, languages come from nearby states. Elsewhere they come from nearby
     * countries, and only when that set is non-empty. ENG replaces only a null result, so an empty
     * non-null collection is returned as it is.
     */
    public static Collection<String> getQueryLanguage(PlaceSearchRequest request) {
        Collection<String> languges = null;
        if (Region.NA == Region.getCurrentRegion()) {
            Set<String> states = SearcherFactory.getAdminSearcher().getNearByStates(new GeoCode(request.getSearchLat(), request.getSearchLon()));
            languges = PoiMultilangHelper.getLanguagesByCountryState(states);
        } else {
            Collection<String> countries = SearcherFactory.getAdminSearcher().getNearByCountries(new GeoCode(request.getSearchLat(), request.getSearchLon()));
            if (CollectionUtils.isNotEmpty(countries)) {
                languges = PoiMultilangHelper.getLanguages(countries);
            }
        }
        return languges != null? languges:DEFAULT_LANG;
    }

    /**
     * Tokens are uppercased by tokenize and joined as SHOULD clauses, so any single token equal to
     * an indexed code gives true.
     */
    public boolean containAirportCode(String query) throws IOException {
        if (StringUtils.isBlank(query)) {
            return false;
        }
        List<String> tokens = tokenize(query);
        BooleanQuery bq = new BooleanQuery();
        for (String token : tokens) {
            bq.add(new TermQuery(new Term("AIRPORT_CODE", token)), BooleanClause.Occur.SHOULD);
        }
        boolean b = SearcherFactory.getPoiSearcher().hasHit(bq);
        if (b) {
            return true;
        }
        return false;
    }

    /**
     * The query is used as given, without the uppercasing that tokenize applies; for example, "SF"
     * matches codes that begin with SF.
     */
    public static boolean isPrefixAirportCode(String query) throws IOException {
        if (StringUtils.isBlank(query))
            return false;
        return SearcherFactory.getPoiSearcher().hasHit(new PrefixQuery(new Term("AIRPORT_CODE", query)));
    }

    /**
     * The CN region uses the Chinese name analyzer on the ALIAS field, and other regions use the
     * Lucene 4.5 StandardTokenizer. A tokenizer IOException yields an empty list.
     */
    private static List<String> tokenize(String query) {
        query = query.toUpperCase();
        List<String> tokens;
        try {
            if (Region.is(Region.CN)) {
                tokens = TokenUtility.getTokens("ALIAS", query, ChineseEntityAnalyzer.getChineseNameAnalyzer(true, false));
            } else {
                tokens = TokenUtility.getTokens(new StandardTokenizer(Version.LUCENE_45, new StringReader(query)));
            }
        } catch (IOException e) {
            tokens = Collections.emptyList();
        }

        return tokens;
    }
}
