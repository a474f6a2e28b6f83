package com.fenvovel.search.knowledge.admin.tag;

/**
 * This enum represents the likelihood of the phrase being an admin entity;
 */
public enum AdminLikelihood {
	/**
	 * Declaration order is significant because candidate sorting uses the ordinals, so HIGH ranks
	 * first.
	 */
	HIGH,
	MODERATE,
	LOW;
}
