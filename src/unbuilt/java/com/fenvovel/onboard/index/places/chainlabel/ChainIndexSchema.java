/*
 * Field-name constants for the chain label index.
 */
package com.fenvovel.onboard.index.places.chainlabel;

public class ChainIndexSchema {
	
	//store
	public static final String STORE_BRAND_CODE = "BRAND_CODE";
	public static final String INDEX_TAGS = "TAGS";
	public static final String INDEX_TAGS_WORDGRAM = "TAGS_WORDGRAM";
	
    /**
     * These match the category schema's STORED_CHAIN_ID and TOTAL_NUM values, and CHAIN_ID also
     * matches the POI schema's INDEX_STORE_CHAIN_ID.
     */
    public static final String INDEX_CHAIN_ID = "CHAIN_ID";
    public static final String TOTAL_NUM = "TOTALNUM";
	
	public static final String INDEX_STORE_GEOHASH_ID = "GEOHASH_ID";
	
	/** Given the poi distribution of each category/chain under one chain */
	public static final String STORE_CATEGORY_DISTRIBUTION = "CAT_DIST"; 
	public static final String STORE_CHAIN_DISTRIBUTION = "CHAIN_DIST";
}
