/*
 * One tagged piece of a query: the raw text, its normalized form, a score, a token type and a
 * fuzzy-match flag, with plain accessors.
 */
package com.fenvovel.query.knowledge.parser;

public class Token {
    private String token; //orig, not normalized by char convertions, i.e, ' xxx '.
    private String normalizedToken; //normalized by char convertions, i.e, trim(), 't -> 't, 'S -> 's, etc.
    private double score;
    private TokenType type;
    private boolean isFuzzy;

    @Override
    public String toString() {
        // Only the raw token and type are printed; normalized text, score and fuzzy flag are left
        // out, so two different tokens may print identically.
        return "[token="+token+", type="+type+"]";
    }

    public boolean isFuzzy() {
        return isFuzzy;
    }

    public void setFuzzy(boolean fuzzy) {
        isFuzzy = fuzzy;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNormalizedToken() {
        return normalizedToken;
    }

    public void setNormalizedToken(String normalizedToken) {
        this.normalizedToken = normalizedToken;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public TokenType getType() {
        return type;
    }

    public void setType(TokenType type) {
        this.type = type;
    }
}
