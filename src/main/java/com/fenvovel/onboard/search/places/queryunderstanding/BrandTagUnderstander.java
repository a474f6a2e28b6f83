/*
 * Maps a place query to brand or chain ids with scores. It looks up tag terms through the chain
 * searcher and falls back to a spell-checker suggestion for queries of five or more characters.
 * Every method catches all exceptions and returns an empty map, so failures look the same as no
 * result. transform gives the same score to every id.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.onboard.commons.utils.StringFuncs;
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

public class BrandTagUnderstander implements QueryUnderstandable<Double>{


	/**
	 * A direct tag hit returns only the first brand, with score 1.0. Otherwise a suggestion for a
	 * query of five or more characters returns its first brand with score 0.5. A null or empty
	 * brand list for the suggestion, or a null query, ends in the empty map through the catch.
	 */
	@Override
	public Map<String, Double> understandQuery(
			PlaceSearchRequest request, PlaceSearchContext context) {
		try {
			List<String> brands = SearcherFactory.getChainSearcher().getBrandCodeByTagTerm(context.getExpendedQueries(), context.getQueryLangs());
			if(brands != null && !brands.isEmpty()){
				return transform(Arrays.asList(brands.iterator().next()), 1.0);
			} else if(request.getQuery().length() >= 5){
				String suggestion = SearcherFactory.getSpellChecker().suggest(request.getQuery());
				if(suggestion != null){
					brands = SearcherFactory.getChainSearcher().getBrandCodeByTagTerm(Arrays.asList(suggestion), context.getQueryLangs());
					return transform(Arrays.asList(brands.iterator().next()), 0.5);
				}
			}
		} catch (Exception e) {
		}
		
		return Collections.emptyMap();
	}
	
	/**
	 * Unlike understandQuery, every matched chain id is returned, each with 1.0.
	 */
	public Map<String, Double> understandExactQuery(
			PlaceSearchRequest request, PlaceSearchContext context) {
		try {
			Set<String> chainIds = SearcherFactory.getChainSearcher().getChainIdByTagTerm(context.getExpendedQueries(), context.getQueryLangs());
			if(chainIds != null && !chainIds.isEmpty()){
				return transform(chainIds, 1.0);
			}
		} catch (Exception e) {
		}
		
		return Collections.emptyMap();
	}
	
	/**
	 * Duplicate chain ids keep their highest confidence. For example, (c1,0.6),(c1,0.9),(c2,0.4)
	 * gives {c1:0.9, c2:0.4}.
	 */
	public Map<String, Double> understandExactQueryWithConfidence(
			PlaceSearchRequest request, PlaceSearchContext context) {
		try {
			List<BrandConfidence> labelBrands = SearcherFactory.getChainSearcher().getChainConfidenceByTagTerm(context.getExpendedQueries(), context.getQueryLangs());
			if(labelBrands != null && ! labelBrands.isEmpty()){
				Map<String, Double> result = new HashMap<String, Double>();
				for(BrandConfidence labelBrand : labelBrands){
					if(result.containsKey(labelBrand.getChainId())){
						if(labelBrand.getConfidence() > result.get(labelBrand.getChainId()))
							result.put(labelBrand.getChainId(), labelBrand.getConfidence());
					}else{
						result.put(labelBrand.getChainId(), labelBrand.getConfidence());
					}
				}
				return result;
			}
		} catch (Exception e) {
		}
		
		return Collections.emptyMap();
	}
	
	public Map<String, Double> understandFuzzyQuery(
			PlaceSearchRequest request, PlaceSearchContext context) {
		return understandFuzzyQuery(request.getQuery(), context.getQueryLangs());
	}
	
	public Map<String, Double> understandFuzzyQuery(
			String query, Collection<String> queryLangs) {
		try {
			// Skips queries shorter than five characters or with a numeric term. Chain ids found
			// for the suggestion get 1.0, not the 0.5 that understandQuery uses. A null id set
			// fails in transform and is caught.
			if(query.length() >= 5 && !StringFuncs.hasQueryTermNumeric(query)) {
				String suggestion = SearcherFactory.getSpellChecker().suggest(query);
				if(suggestion != null){
					Set<String> chainIds = SearcherFactory.getChainSearcher().getChainIdByTagTerm(Arrays.asList(suggestion), queryLangs);
					return transform(chainIds, 1.0);
				}
			}
		} catch (Exception e) {
		}
		
		return Collections.emptyMap();
	}
	
	/**
	 * The result is a HashMap, so the input order is lost and duplicate ids collapse to one entry.
	 */
	private Map<String, Double> transform(Collection<String> brands, double score){
		Map<String, Double> resultMap = new HashMap<String, Double>();
		for(String brand : brands)
			resultMap.put(brand, score);
		return resultMap;
	}
	
}
