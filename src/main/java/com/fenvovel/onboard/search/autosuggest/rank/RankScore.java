/*
 * Result of one ranking: a total score and each ranker's contribution keyed by the ranker object.
 * RankFacade fills it, addSingleScore keeps only the last value per ranker, and readers get a
 * read-only map view.
 */
package com.fenvovel.onboard.search.autosuggest.rank;

import com.fenvovel.onboard.search.autosuggest.rank.ranker.Ranker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RankScore {
    private double score;
    private Map<Ranker, Double> singleScores = new HashMap<Ranker, Double>();

    public void setScore(double score) {
        this.score = score;
    }

    public double getScore() {
        return score;
    }

    protected void addSingleScore(Ranker ranker, Double score) {
        singleScores.put(ranker, score);
    }

    public Map<Ranker, Double> getSingleScores() {
        return Collections.unmodifiableMap(singleScores);
    }
}
