package com.fenvovel.query.knowledge.querypredictor;

/**
 * A predicted completion of the user's query with its score; a higher score ranks first.
 */
public class PredictQuery {
    private final String query;
    private double score;

    public PredictQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    @Override
    public String toString() {
        return query + ":" + score;
    }
}
