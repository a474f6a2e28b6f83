/*
 * Scores a POI for a keyword and category, and reports its own version and name.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.onboard.commons.datatypes.POI;

public interface Scorer {
	public double score(POI poi, String keyword, String category);
	public int getVersion();
	public String getName();
}
