/*
 * Chooses a place-name scorer by region: CN, TW and KR get one that always scores 0.0, and every
 * other region gets one delegating to a SemanticPlaceQueryMatcher built from the reference term.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.query.knowledge.namescorer.SemanticPlaceQueryMatcher;

public abstract class SemanticNameScorer extends CoseScorer {

    public static SemanticNameScorer createSemanticNameScorer(String referenceTerm) {
        if (Region.is(Region.CN) || Region.is(Region.TW) || Region.is(Region.KR)) {
            return new DefaultSemanticNameScorer();
        } else {
            return new TokenBasedSemanticNameScorer(referenceTerm);
        }
    }

    @Override
    public String getName() {
        return "SemanticNameScorer";
    }

    /**
     * Base score of 0.0, inherited unchanged by the default scorer.
     */
    @Override
    public double score(POI poi, String operation, String locale) {
        return 0.0;
    }

    private static class TokenBasedSemanticNameScorer extends SemanticNameScorer {

        private SemanticPlaceQueryMatcher matcher = null;

        /**
         * The matcher is built once here, so each reference term needs its own scorer.
         */
        public TokenBasedSemanticNameScorer(String referenceTerm) {
            matcher = new SemanticPlaceQueryMatcher(referenceTerm);
        }

        @Override
        public double score(POI poi, String operation, String locale) {
            return matcher.calSemanticNameScore(poi);
        }
    }

    private static class DefaultSemanticNameScorer extends SemanticNameScorer {
    }
}
