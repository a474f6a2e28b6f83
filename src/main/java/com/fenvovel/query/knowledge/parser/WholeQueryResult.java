package com.fenvovel.query.knowledge.parser;

import java.util.List;

/**
 * One way of reading the whole query: its tokens, in query order, and the score of that reading.
 */
public class WholeQueryResult {
    private List<Token> tokens;
    private double score;

    public List<Token> getTokens() {
        return tokens;
    }

    public void setTokens(List<Token> tokens) {
        this.tokens = tokens;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    @Override
    public String toString() {
        return "[tokens=" + tokens + ", score=" + score + "]";
    }
}
