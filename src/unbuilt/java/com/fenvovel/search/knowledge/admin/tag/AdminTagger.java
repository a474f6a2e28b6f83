package com.fenvovel.search.knowledge.admin.tag;

/**
 * Tags the admin entity from a query.
 */
public interface AdminTagger {
	/**
	 * Returns the query's position-ordered tags and its ranked admin candidates.
	 */
	public AdminTagResult tagAdmin(String query);
}
