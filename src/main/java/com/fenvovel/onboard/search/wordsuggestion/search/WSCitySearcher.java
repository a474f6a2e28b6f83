/*
 * Word-suggestion searcher for cities. register() adds a factory under Tag.CITY to the WSSearcher
 * registry, and both searches use the base-class loops over languages and geohashes, with terms
 * loaded for the CITY tag fixed by the constructor.
 */
package com.fenvovel.onboard.search.wordsuggestion.search;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTermCandidate;

import java.util.List;

class WSCitySearcher extends WSSearcher{

	public static void register() {
		WSSearcher.registerFactory(Tag.CITY,new WSSearcher.Factory(){
			@Override
			public WSSearcher getInstance(Tag tag, GeoPoint anchorPoint) {
				return new WSCitySearcher(anchorPoint);
			}
		});
	}

	public WSCitySearcher(GeoPoint anchorPoint) {
		this.anchorPoint = anchorPoint;
		tag = Tag.CITY;
	}

	@Override
	public List<WSTermCandidate> prefixSearch(WSSearcherRequest request) {
		return prefixSearchByLangAndGeoHash(request);
	}

	@Override
	public WSTermCandidate exactSearch(WSSearcherRequest request) {
		return exactSearchByLangAndGeoHash(request);
	}

	
}
