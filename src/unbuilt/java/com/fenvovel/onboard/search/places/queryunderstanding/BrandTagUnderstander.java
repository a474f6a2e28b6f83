/*
 * Maps a place query to brand codes or chain ids, each with a score, by looking up the context's
 * expanded queries as tag terms in the chain searcher. understandQuery keeps only the first brand
 * code found, at score 1.0. Only when that lookup finds nothing and the raw query has at least
 * five characters does it retry with the spell checker's suggestion, at score 0.5.
 * understandExactQuery and understandFuzzyQuery run those two paths separately and return every
 * matched chain id at 1.0. All three build their result through transform and return an empty map
 * when nothing matches.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Detect brands from tag terms of the query. When no brand is found
 * directly, a spell-checked suggestion of the query is tried with a
 * lower score.
 */
public class BrandTagUnderstander implements QueryUnderstandable<Double> {

  @Override
  public Map<String, Double> understandQuery(PlaceSearchRequest request, PlaceSearchContext context) {
    // Full confidence by default; only the spell-suggestion path below lowers it to 0.5.
    double score = 1.0;
    try {
      Collection<String> terms = context.getExpendedQueries();
      Collection<String> queryLangs = context.getQueryLangs();
      List<String> brands = SearcherFactory.getChainSearcher().getBrandCodeByTagTerm(terms, queryLangs);
      if(brands != null && !brands.isEmpty()) {
        // Only the first element of the returned list is kept, so the map has exactly one entry on
        // this path.
        return transform(Arrays.asList(brands.iterator().next()), score);
      }
      //no brand recognized, consider the possible brand
      if(request.getQuery().length() >= 5) {
        String query = request.getQuery();
        String suggest = SearcherFactory.getSpellChecker().suggest(query);
        if(suggest != null) {
          // The suggestion replaces the expanded terms entirely, while the query languages stay
          // the same.
          terms = Arrays.asList(suggest);
          score = 0.5;
          brands = SearcherFactory.getChainSearcher().getBrandCodeByTagTerm(terms, queryLangs);
          return transform(Arrays.asList(brands.iterator().next()), score);
        }
      }
    } catch (Exception e) {
    }
    return Collections.emptyMap();
  }

  /**
   * Detect chain ids matching the tag terms of the expanded queries.
   */
  public Map<String, Double> understandExactQuery(PlaceSearchRequest request, PlaceSearchContext context) {
    double score = 1.0;
    try {
      Collection<String> terms = context.getExpendedQueries();
      Collection<String> queryLangs = context.getQueryLangs();
      Set<String> chainIds = SearcherFactory.getChainSearcher().getChainIdByTagTerm(terms, queryLangs);
      if(chainIds != null && !chainIds.isEmpty()) {
        return transform(chainIds, score);
      }
    } catch (Exception e) {
    }
    return Collections.emptyMap();
  }

  /**
   * Detect chain ids matching the spell-checked suggestion of the query.
   */
  public Map<String, Double> understandFuzzyQuery(PlaceSearchRequest request, PlaceSearchContext context) {
    double score = 1.0;
    try {
      String query = request.getQuery();
      if(query.length() >= 5) {
        String suggest = SearcherFactory.getSpellChecker().suggest(query);
        if(suggest != null) {
          Collection<String> terms = Arrays.asList(suggest);
          Collection<String> queryLangs = context.getQueryLangs();
          Set<String> chainIds = SearcherFactory.getChainSearcher().getChainIdByTagTerm(terms, queryLangs);
          // On this suggestion path the score stays at 1.0, unlike the 0.5 used in
          // understandQuery.
          return transform(chainIds, score);
        }
      }
    } catch (Exception e) {
    }
    return Collections.emptyMap();
  }

  /**
   * Gives every id the same score, and a repeated id collapses into one key; for example, ids
   * ["a","b"] with score 0.5 give {a=0.5, b=0.5}.
   */
  private Map<String, Double> transform(Collection<String> ids, double score) {
    Map<String, Double> scoreMap = new HashMap<String, Double>();
    for(String id : ids) {
      scoreMap.put(id, score);
    }
    return scoreMap;
  }
}
