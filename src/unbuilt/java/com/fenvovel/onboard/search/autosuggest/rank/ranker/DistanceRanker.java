/*
 * Turns a suggestion's distance into a score that falls from 100 at zero distance to 0 at 3000 or
 * more, with distance measured as meters divided by metersInMile.
 */
package com.fenvovel.onboard.search.autosuggest.rank.ranker;

import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.DataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.DistanceDataProvider;

public class DistanceRanker implements Ranker {
    private final double metersInMile;

    /**
     * The score is piecewise linear and continuous at each break: 25 gives 50, 50 gives 25, 300
     * gives 12.5 and 3000 gives 0. For example, 10 gives 50 + 15 * 2 = 80.
     */
    private float calScore(double meters) {
        float dis = (float) (meters / metersInMile);
        if (dis > 3000) {
            return 0;
        }
        if (dis > 300) {
            return (3000 - dis) / 216;
        }
        if (dis > 50) {
            return (300 - dis) / 20 + 25 / 2F;
        }

        if (dis > 25) {
            return 50 - dis + 25;
        }

        return 50 + (25 - dis) * 2;
    }

    public DistanceRanker(RankingConfig rankingConfig) {
        this.metersInMile = rankingConfig.getMetersInMile();
    }

    @Override
    public double rank(DataProvider dataProvider) {
        return calScore(((DistanceDataProvider) dataProvider).getDistance());
    }

}
