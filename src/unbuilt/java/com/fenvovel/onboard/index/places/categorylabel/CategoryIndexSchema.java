package com.fenvovel.onboard.index.places.categorylabel;

/**
 * Field names of the category label index. Each value is the key a field is written and read
 * under, so changing a value changes which field is looked up.
 */
public class CategoryIndexSchema {
    public static final String CATEGORY_LABEL = "CATEGORY_LABEL";
    public static final String INDEX_ALIAS_UNTOKENIZED = "ALIAS";
    public static final String INDEX_TYPO_ALIAS_UNTOKENIZED = "TYPO_ALIAS";
    public static final String INDEX_ALIAS_WITH_LANGUAGE = "ALIAS_LANG";
    public static final String INDEX_TYPO_ALIAS_WITH_LANGUAGE = "TYPO_ALIAS_LANG";
    public static final String INDEX_CATEGORY_ID = "CATEGORY_ID";
    public static final String INDEX_CHILD_ID = "CHILD_ID";
    public static final String INDEX_PARENT_ID = "PARENT_ID";
    public static final String STORED_POPULARITY = "POPULARITY";
    public static final String STORED_ACRONYM_LABEL = "ACRONYM_LABEL";
    public static final String STORED_SUB_ID = "SUB_ID";
    public static final String STORED_CHAIN_ID = "CHAIN_ID";
    public static final String INDEX_PREFERRED_ALIAS = "PREFERRED_ALIAS";
    
    /**
     * TOTALNUM - Total child number for one category node.
     * DIRECT_CHILD_ID - Direct children id string.
     * DIRECT_PARENT_ID - Direct parent id string.
     * VISIABLE - Whether the current category is visible.
     * DISPLAY_SEQ - Category display sequence.
     */
    public static final String TOTAL_NUM = "TOTALNUM";
    public static final String STORED_DIRECT_CHILD_ID = "DIRECT_CHILD_ID";
    public static final String STORED_DIRECT_PARENT_ID = "DIRECT_PARENT_ID";
    /**
     * The value is the field name as stored. Keep it spelled exactly as it is.
     */
    public static final String STORED_VISIABLE = "VISIABLE";
    public static final String STORED_DISPLAY_SEQ = "DISPLAY_SEQ";
    
}
