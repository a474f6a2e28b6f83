/*
 * Maps a tag to a new scorer instance on every call. TOP_CITY, LANDMARK and AIRPORT all get
 * LandmarkScorer, and any other tag yields null, which callers must check.
 */
package com.fenvovel.onboard.search.wordsuggestion.ranking;

import com.fenvovel.onboard.commons.tag.Tag;

public class WSTermScorerFactory {

	public static WSTermScorer getTermScorer(Tag t) {
		switch(t){
		case TOP_CITY:
			return new LandmarkScorer();
		case TOP_BRAND:
			return new WSTopBrandScorer();
		case CATEGORYNAME:
			return new WSCategoryScorer();
		case CITY:
			return new LocalAdminScore();
		case BRAND:
			return new LocalBrandScorer();
		case STREET:
			return new LocalStreetScorer();
		case LANDMARK:
		case AIRPORT:
			return new LandmarkScorer();
		default:
			return null;
		}
	}

}
