/*
 * Word-suggestion searcher for streets. register() adds a factory under Tag.STREET to the
 * WSSearcher registry, and both searches use the base-class loops over the request's languages and
 * geohashes, loading terms for the STREET tag set in the constructor.
 */
package com.fenvovel.onboard.search.wordsuggestion.search;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTermCandidate;

import java.util.List;

class WSStreetSearcher extends WSSearcher{

	public WSStreetSearcher(GeoPoint anchorPoint) {
		this.anchorPoint = anchorPoint;
		tag = Tag.STREET;
	}

	public static void register() {
		WSSearcher.registerFactory(Tag.STREET, new WSSearcher.Factory() {
			@Override
			public WSSearcher getInstance(Tag tag, GeoPoint anchorPoint) {
				return new WSStreetSearcher(anchorPoint);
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
