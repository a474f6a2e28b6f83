package com.fenvovel.search.knowledge.admin.tag;

/**
 * One word of an admin query: its text, its position (word index) in the query and the character
 * that followed it there ('\0' after the last word).
 */
public class AdminToken {
	private final String token;
	private final int position;
	private final char seperator;

	public AdminToken(String token, int position, char seperator) {
		this.token = token;
		this.position = position;
		this.seperator = seperator;
	}

	public String getToken() {
		return token;
	}

	public int getPosition() {
		return position;
	}

	public char getSeperator() {
		return seperator;
	}

	@Override
	public String toString() {
		return token;
	}
}
