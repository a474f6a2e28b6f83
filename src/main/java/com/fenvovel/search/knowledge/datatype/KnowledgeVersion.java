package com.fenvovel.search.knowledge.datatype;

/**
 * To specify version of business
 */
public enum KnowledgeVersion {
	/**
	 * Ordinals and compareTo follow declaration order, so reordering changes both.
	 */
	V1, V1_5, V2
}
