/*
 * Word-suggestion searcher for brands. register() puts a factory under Tag.BRAND in the WSSearcher
 * registry, and both searches delegate to the base-class loops over the request's languages and
 * geohashes, loading dictionary terms for the BRAND tag set in the constructor.
 */
package com.fenvovel.onboard.search.wordsuggestion.search;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTermCandidate;

import java.util.List;

class WSBrandSearcher extends WSSearcher{

	public WSBrandSearcher(GeoPoint anchorPoint) {
		this.anchorPoint = anchorPoint;
		tag = Tag.BRAND;
	}

	public static void register() {
		WSSearcher.registerFactory(Tag.BRAND,new WSSearcher.Factory(){
			@Override
			public WSSearcher getInstance(Tag tag, GeoPoint anchorPoint) {
				return new WSBrandSearcher(anchorPoint);
			}
		});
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
