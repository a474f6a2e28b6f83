/*
 * Turns a distance in meters into a closeness score: rank casts the provider to
 * DistanceDataProvider, reads its distance and passes it to calScore.
 */
package com.fenvovel.onboard.search.autosuggest.rank.ranker;

import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.DataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.DistanceDataProvider;

public class DistanceRanker implements Ranker {

    private static final double METERS_IN_MILE = 1609.34;

    /**
     * Miles map piecewise onto 100 at zero, falling to 0 at 3000 and beyond, with pieces meeting
     * at 50 (25 mi), 25 (50 mi) and 12.5 (300 mi); 10 miles gives (25-10)*2+50 = 80.
     */
    private float calScore(double distance) {
        float dm = (float) (distance / METERS_IN_MILE);
        float score = 0;
        if (dm > 3000f) {
            score = 0;
        } else if (dm > 300f) {
            score = (3000f - dm) / 216f;
        } else if (dm > 50f) {
            score = (300f - dm) / 20f + 12.5f;
        } else if (dm > 25f) {
            score = 50f - dm + 25f;
        } else {
            score = (25f - dm) * 2f + 50f;
        }
        return score;
    }

    public DistanceRanker(RankingConfig rankingConfig) {

    }

    @Override
    public double rank(DataProvider dataProvider) {
        return calScore(((DistanceDataProvider) dataProvider).getDistance());
    }
}
