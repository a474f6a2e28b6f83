/*
 * Pairs a token's text with its TokenType and gives the pair value equality over both fields, so
 * tags can be compared or used as hash keys.
 */
package com.fenvovel.query.knowledge.address.tagger;

import com.fenvovel.search.commons.parser.TokenType;

/**
 * One piece of a tagged query: the text of the token and the kind the tagger gave it.
 */
public class KnowledgeTag {

	private String token;
	private TokenType tokenType;

	public KnowledgeTag(String token, TokenType tokenType) {
		this.token = token;
		this.tokenType = tokenType;
	}

	public KnowledgeTag(KnowledgeTag other) {
		this.token = other.token;
		this.tokenType = other.tokenType;
	}

	public String getToken() {
		return token;
	}

	/**
	 * Either setter changes hashCode, so a tag should not be changed while it sits in a hash-based
	 * collection.
	 */
	public void setToken(String token) {
		this.token = token;
	}

	public TokenType getTokenType() {
		return tokenType;
	}

	public void setTokenType(TokenType tokenType) {
		this.tokenType = tokenType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field adds 0, which agrees with equals treating two null tokens as equal.
		result = prime * result + ((token == null) ? 0 : token.hashCode());
		result = prime * result + ((tokenType == null) ? 0 : tokenType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Comparing getClass means a subclass instance never equals a KnowledgeTag, which keeps
		// equals symmetric.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		KnowledgeTag other = (KnowledgeTag) obj;
		if (token == null ? other.token != null : !token.equals(other.token)) {
			return false;
		}
		// tokenType is compared with == rather than equals, so two tags match only when they hold
		// the same TokenType instance.
		return tokenType == other.tokenType;
	}

	@Override
	public String toString() {
		return "KnowledgeTag [token=" + token + ", tokenType=" + tokenType + "]";
	}
}
