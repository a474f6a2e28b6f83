/*
 * Holds one group's table of type scores and hands them out with decay. Each getScore call returns
 * the stored score of a type, then caps that type and every type inserted after it at that score
 * minus a dropping rate. Types are meant to be inserted in descending score order, as Ranker does.
 * A per-type dropping rate overrides the default when one is given.
 */
package com.fenvovel.onboard.search.wordsuggestion.ranking;

import java.util.LinkedHashMap;
import java.util.Map;

class ScoreBucket {

    private Map<RankingType, Integer> scoreMap;
    private Map<RankingType, Integer> droppingRateMap;
    private int defaultDroppingRate;

    public ScoreBucket() {
        this.scoreMap = new LinkedHashMap<RankingType, Integer>();
        this.droppingRateMap = new LinkedHashMap<RankingType, Integer>();
        this.defaultDroppingRate = 0;
    }

    /**
     * Copies both maps into new LinkedHashMaps in iteration order, so getScore calls on the copy
     * never change the source.
     */
    public ScoreBucket(ScoreBucket other) {
        this.scoreMap = new LinkedHashMap<RankingType, Integer>();
        this.droppingRateMap = new LinkedHashMap<RankingType, Integer>();
        for (RankingType rankingType : other.scoreMap.keySet()) {
            this.scoreMap.put(rankingType, other.scoreMap.get(rankingType));
        }
        for (RankingType rankingType : other.droppingRateMap.keySet()) {
            this.droppingRateMap.put(rankingType, other.droppingRateMap.get(rankingType));
        }
        this.defaultDroppingRate = other.defaultDroppingRate;
    }

    public void setDefaultDroppingRate(int defaultDroppingRate) {
        this.defaultDroppingRate = defaultDroppingRate;
    }

    public void addInitialScore(RankingType initRankingType, int score) {
        // Null types and negative scores are ignored; a repeated type keeps its first position but
        // takes the new score.
        if (null == initRankingType || score < 0) {
            return;
        }
        scoreMap.put(initRankingType, score);
    }

    public void addInitialScore(RankingType initRankingType, int score, int droppingRate) {
        if (null == initRankingType || score < 0) {
            return;
        }
        scoreMap.put(initRankingType, score);
        droppingRateMap.put(initRankingType, droppingRate);
    }

    public boolean contains(RankingType rankingType) {
        if (null == rankingType) {
            return false;
        }
        return scoreMap.containsKey(rankingType);
    }

    public int getScore(RankingType rankingType) {
        if (null == rankingType || !scoreMap.containsKey(rankingType)) {
            return -1;
        }
        int score = -1;
        int decrementedScore = -1;
        // Example with A=100, B=90, C=88 in that order and rate 5: getScore(B) leaves A as it is,
        // sets B and C to 85 and returns 90, and the next getScore(B) returns 85. Types before the
        // match never change, and the lowered value is clamped at 0.
        for (RankingType type : scoreMap.keySet()) {
            if (type.equals(rankingType)) {
                score = scoreMap.get(type);
                decrementedScore = score - getDroppingRate(rankingType);
                if (decrementedScore < 0) {
                    decrementedScore = 0;
                }
            }
            if (decrementedScore != -1 && scoreMap.get(type) > decrementedScore) {
                scoreMap.put(type, decrementedScore);
            }
        }
        // Returns the score from before the drop, or -1 for a null or absent type.
        return score;
    }

    private int getDroppingRate(RankingType type) {
        if (droppingRateMap.containsKey(type)) {
            return droppingRateMap.get(type);
        }
        return defaultDroppingRate;
    }
}
