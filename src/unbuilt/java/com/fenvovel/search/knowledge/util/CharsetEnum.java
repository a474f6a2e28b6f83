/*
 * The script families that CharsetDetectorKnowledge reports; LATIN always ranks last.
 */
package com.fenvovel.search.knowledge.util;

public enum CharsetEnum {
	GREEK,LATIN,CYRILLIC,ARABIC;
}
