/*
 * Turns one data provider into a RankScore by running every ranker of a RankModel. Both methods
 * walk the model's pairs in the order they were added. They add each ranker's result to a running
 * total and record that result per ranker in the returned RankScore. rank multiplies each result
 * by its pair's weight first, while rankWithoutWeight adds the raw results. A model with no
 * rankers yields a total of 0.0.
 */
package com.fenvovel.onboard.search.autosuggest.rank;

import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.DataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.Ranker;

public class RankFacade {

    public static RankScore rank(DataProvider data, RankModel rankModel) {
        RankScore score = new RankScore();
        double rankScore = 0.0;
        for (RankModel.Pair pair : rankModel.getRankerWeightPairs()) {
            Ranker ranker = pair.getRanker();
            // Example: rankers returning 0.5 and 0.8 with weights 2 and 1 give single scores 1.0
            // and 0.8 and a total of 1.8.
            double singleScore = (ranker.rank(data) * pair.getWeight());
            rankScore += singleScore;
            score.addSingleScore(ranker, singleScore);
        }
        score.setScore(rankScore);
        return score;
    }

    public static RankScore rankWithoutWeight(DataProvider data, RankModel rankModel) {
        RankScore score = new RankScore();
        double rankScore = 0.0;
        for (RankModel.Pair pair : rankModel.getRankerWeightPairs()) {
            Ranker ranker = pair.getRanker();
            double singleScore = (ranker.rank(data));
            rankScore += singleScore;
            score.addSingleScore(ranker, singleScore);
        }
        score.setScore(rankScore);
        return score;
    }
}
