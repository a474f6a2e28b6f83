package com.fenvovel.search.knowledge.admin.tag;

/**
 * This enum represents different types of tag to a word(token).
 *
 */
public enum AdminTagType {
	/**
	 * MAIN_WORD and DIRECTION decide which tags the ranker keeps.
	 */
	MAIN_WORD,
	ARTICLE,
	PREFIX,
	SUFFIX,
	ADJECTIVE,
	CONJUCTION,
	PREPOSITION,
	OTHERS,
	DIRECTION
}
