/*
 * Field-name constants for the Lucene category index that CategoryLabelIndexer writes, so that the
 * writer and any reader agree on the names. CATEGORY_LABEL and INDEX_PREFERRED_ALIAS are only
 * prefixes: the indexer appends "_" and a label key or language to them. The two *_WITH_LANGUAGE
 * fields hold values of the form language%term.
 */
package com.fenvovel.onboard.index.places.categorylabel;

public class CategoryIndexSchema
{
	public static final String CATEGORY_LABEL = "CATEGORY_LABEL";
	public static final String INDEX_ALIAS_UNTOKENIZED = "ALIAS";
	public static final String INDEX_TYPO_ALIAS_UNTOKENIZED = "TYPO_ALIAS";

	public static final String INDEX_ALIAS_WITH_LANGUAGE = "ALIAS_LANG";
	public static final String INDEX_TYPO_ALIAS_WITH_LANGUAGE = "TYPO_ALIAS_LANG";
	
	public static final String INDEX_CATEGORY_ID = "CATEGORY_ID";
	public static final String INDEX_HIERARCHY_ID = "HIERARCHY_ID";
	public static final String INDEX_CHILD_ID = "CHILD_ID";
	public static final String INDEX_PARENT_ID = "PARENT_ID";
	
	public static final String STORED_POPULARITY = "POPULARITY";
	public static final String STORED_ACRONYM_LABEL = "ACRONYM_LABEL";

	public static final String STORED_SUB_ID = "SUB_ID";
	public static final String STORED_CHAIN_ID = "CHAIN_ID";
	public static final String INDEX_PREFERRED_ALIAS = "PREFERRED_ALIAS";
	
	/**
	 * Holds a leaf category's total entity count from the location statistics. Only leaf
	 * categories carry it.
	 */
	public static final String TOTAL_NUM = "TOTALNUM";

	public static final String STORED_DIRECT_CHILD_ID = "DIRECT_CHILD_ID";
	public static final String STORED_DIRECT_PARENT_ID = "DIRECT_PARENT_ID";
	public static final String STORED_VISIABLE = "VISIABLE";
	public static final String STORED_DISPLAY_SEQ = "DISPLAY_SEQ";
}
