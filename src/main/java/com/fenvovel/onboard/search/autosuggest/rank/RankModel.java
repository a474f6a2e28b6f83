/*
 * Holds an ordered list of ranker-weight pairs, plus a worst and best score bound that default to
 * 0.0 and 1.0. addRanker appends a pair and returns the model, so calls chain. RankFacade reads
 * the pairs through a read-only live view, so the list changes only through addRanker. The same
 * ranker may be added more than once and then runs once per pair.
 */
package com.fenvovel.onboard.search.autosuggest.rank;

import com.fenvovel.onboard.search.autosuggest.rank.ranker.Ranker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RankModel {

    private List<Pair> rankerWeightPairs = new ArrayList<Pair>();
    private double worstScore = 0.0;
    private double bestScore = 1.0;

    public RankModel addRanker(Ranker ranker, double weight) {
        rankerWeightPairs.add(new Pair(ranker, weight));
        return this;
    }

    public List<Pair> getRankerWeightPairs() {
        return Collections.unmodifiableList(rankerWeightPairs);
    }

    public double getWorstScore() {
        return worstScore;
    }

    public void setWorstScore(double worstScore) {
        this.worstScore = worstScore;
    }

    public double getBestScore() {
        return bestScore;
    }

    public void setBestScore(double bestScore) {
        this.bestScore = bestScore;
    }

    /**
     * Package-private with a private constructor, so only RankModel creates pairs, while code in
     * the package can read them.
     */
    static class Pair {
        private Ranker ranker;
        private double weight;

        private Pair(Ranker ranker, double weight) {
            this.ranker = ranker;
            this.weight = weight;
        }

        Ranker getRanker() {
            return ranker;
        }

        double getWeight() {
            return weight;
        }
    }
}
