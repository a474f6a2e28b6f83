package com.fenvovel.onboard.search.wordsuggestion.ranking;

/**
 * A word with its score. The natural order puts the highest score first; equal scores are
 * ordered by the word.
 */
public class WSScore implements Comparable<WSScore> {

    private final String key;

    private final double score;

    public WSScore(String key, double score) {
        this.key = key;
        this.score = score;
    }

    public String getKey() {
        return key;
    }

    public double getScore() {
        return score;
    }

    @Override
    public int compareTo(WSScore other) {
        int result = Double.compare(other.score, this.score);
        if (result == 0 && key != null && other.key != null) {
            result = key.compareTo(other.key);
        }
        return result;
    }

    @Override
    public String toString() {
        return key + ":" + score;
    }
}
