/*
 * Mutable holder for one query token: raw and normalized text, score, type, id and fuzzy flag, all
 * set and read through plain accessors with no checks.
 */
package com.fenvovel.query.knowledge.parser;

import com.fenvovel.search.commons.parser.TokenType;

/**
 * Describes a token of the query.
 */
public class Token {

	private String token;

	private String normalizedToken;

	private double score;

	private TokenType type;

	private String id;

	private boolean isFuzzy;

	@Override
	public String toString() {
		// Only the raw token and its type are printed; the normalized text, score, id and fuzzy
		// flag are left out.
		return "[token=" + token + ", type=" + type + "]";
	}

	public boolean isFuzzy() {
		return isFuzzy;
	}

	public void setFuzzy(boolean isFuzzy) {
		this.isFuzzy = isFuzzy;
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

	public void setNormalizedToken(String normalizedToken){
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

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
