/*
 * Classifies the expanded query as a brand by counting exact name matches in the POI index. A
 * match near the anchors or the search point gives EXACT_BRAND at 0.3. Otherwise, 50 or more
 * matches anywhere give HIGHFREQ_BRAND at 1.0. Failing that, a retry limited to inputs of at least
 * MIN_TOKEN tokens gives EXACT_BRAND on any hit, with no area limit. The checks run in that order,
 * and the first success returns a single-entry map; no match or an IOException gives an empty map.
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
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;

public class ContextualPopularBrandUnderstander implements QueryUnderstandable<Double> {

  private static int MIN_TOKEN = 2;
  
  public static String HIGHFREQ_BRAND_KEY = "HIGHFREQ_BRAND";
  public static String EXACT_BRAND_KEY = "EXACT_BRAND";
  public static double EXACT_BRAND_SCORE = 0.3;
  public static int MIN_FREQ_TOPBRAND = 50;
  public static double MAX_RADIUS = 80;
  @Override
  public Map<String, Double> understandQuery(PlaceSearchRequest request, PlaceSearchContext context) {
    
    Query query;
    try {
      query = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(context.getExpendedQueries(), context.getQueryLangs());
      Query filter= null;
      // Anchors, when present, take precedence over the request's search latitude and longitude
      // for the area filter.
      if(CollectionUtils.isNotEmpty(request.getAnchors())) {
        filter = PlaceGeoQueryHelper.getGeoHashQuery(request.getAnchors(), MAX_RADIUS);
      } else {
        filter = PlaceGeoQueryHelper.getGeoHashQuery(request.getSearchLat(), request.getSearchLon(), MAX_RADIUS);
      }
      // Both clauses are MUST, so a hit needs an exact name match inside the area.
      Query unifiedQuery = QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, query, filter);
      if(SearcherFactory.getPoiSearcher().hitNum(unifiedQuery) > 0) {
        Map<String, Double> map = new HashMap<String, Double>();
        map.put(EXACT_BRAND_KEY, EXACT_BRAND_SCORE);
        return map;
      } else if(SearcherFactory.getPoiSearcher().hitNum(query) >= 50) {
        Map<String, Double> map = new HashMap<String, Double>();
        map.put(HIGHFREQ_BRAND_KEY, 1.0);
        return map;
      } else {
        // This retry drops the area filter and keeps only multi-token inputs.
        query = getExactQueryWithConstrain(context.getExpendedQueries(), context.getQueryLangs());
        if(query != null && SearcherFactory.getPoiSearcher().hasHit(query)) {
          Map<String, Double> map = new HashMap<String, Double>();
          map.put(EXACT_BRAND_KEY, EXACT_BRAND_SCORE);
          return map;
        }
      }
    } catch (IOException e) {
    }
    return Collections.emptyMap();
  }
  
  /**
   * Keeps inputs that NAME_WORDGRAM_EXACT analysis splits into at least MIN_TOKEN (2) tokens, so
   * single-token inputs drop out, then builds an exact-match query over those. Returns null when
   * no input qualifies.
   */
  public static Query getExactQueryWithConstrain(Collection<String> queryInputs, Collection<String> langs) throws IOException {
    List<String> queries = new ArrayList<String>();
    
    for(String input : queryInputs) {
      List<?> tokens = UnifiedAnalyzerHelper.extractQueryTokens(POISearcher.getSchemaPlaceQueryBuilder().getPoiSchema(),
          "NAME_WORDGRAM_EXACT", input);
      if(tokens != null && tokens.size() >= MIN_TOKEN) {
        queries.add(input);
      }
    }
    
    if(queries.size() > 0) {
      return POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(queries, langs);
    }
    return null;
  }

}
