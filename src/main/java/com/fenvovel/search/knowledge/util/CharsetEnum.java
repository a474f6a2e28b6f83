/*
 * Lists the script families that character counting and charset detection work with.
 */
package com.fenvovel.search.knowledge.util;

public enum CharsetEnum {
	GREEK, LATIN, CYRILLIC, ARABIC, THAI, KOREAN
}
