/*
 * Names of the Lucene fields written into chain documents and referenced by the analyzer setup.
 */
package com.fenvovel.onboard.index.places.chainlabel;

public class ChainIndexSchema
{
    /**********store fields**********/
    public final static String STORE_BRAND_CODE = "BRAND_CODE";

    /********** index fields **********/
    public final static String INDEX_TAGS = "TAGS";
    
    /**
     * Tag field analyzed with the word-gram analyzer. Per-language tag fields instead append "_"
     * and a language code to TAGS, for example TAGS_ENG.
     */
    public final static String INDEX_TAGS_WORDGRAM = "TAGS_WORDGRAM";
    
    public final static String INDEX_CHAIN_ID = "CHAIN_ID";
    
    public final static String TOTAL_NUM = "TOTALNUM";
    
    public final static String INDEX_STORE_GEOHASH_ID = "GEOHASH_ID";
    
    public final static String STORE_CATEGORY_DISTRIBUTION = "CAT_DIST";
    
    public final static String STORE_CHAIN_DISTRIBUTION = "CHAIN_DIST";
    
    public static final String TYPE = "type";
}
