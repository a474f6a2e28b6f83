/*
 * Names where among the tokens an internal tagger applies its words.
 */
package com.fenvovel.search.knowledge.admin.tag;

public enum TagPosition {
	START,
	 END,
	 ANY,
	 ALL
}
