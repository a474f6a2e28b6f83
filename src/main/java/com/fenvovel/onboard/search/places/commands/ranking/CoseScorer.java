/*
 * Base scorer that leaves score to subclasses and fixes getVersion at 1 unless overridden.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.onboard.commons.datatypes.POI;

public abstract class CoseScorer implements Scorer {

    public abstract double score(POI poi, String query, String region);
    public int getVersion() {
        return 1;
    }
}
