/*
 * Lists search match types and groups some of them into static EnumSets for exact, medium-exact,
 * medium and fuzzy matches. The static is... methods answer by testing membership in the exact,
 * medium or fuzzy set.
 */
package com.fenvovel.onboard.commons.datatypes;

import java.util.EnumSet;
import java.util.Set;

/**
 * Search match type
 */
public enum MatchType {
    WORDGRAM, PARTIAL, METAPHONE, FUZZY,
    CATEGORY_BRAND_FUZZY,
    CATEGORY_BRAND_EXACT,
    CATEGORY_BAND1, CATEGORY_BAND2, CATEGORY_BAND3, 
    AIRPORT, LANDMARK, BRANDTAG, 
    EXACT_ADDRESSTAG, WORDGRAM_ADDRESSTAG, EXACT,
    EXACT_POPULAR, 
    WORD_GRAM_POPULAR,
    AIRPORT_WORDGRAM,
    LANDMARK_WORDGRAM,
    BRANDTAG_FUZZY,
    BOUNDINGBOX_ADJACENT,
    BOUNDINGBOX_INNER,
    CHAIN_BAND1, CHAIN_BAND2, CHAIN_BAND3, 
    GROUP1, GROUP2,
    ACRONYM, ACRONYM_PREFIX,
    ;
    
    /** Exact Match Types. **/
    static Set<MatchType> exactMatchTypeSet = EnumSet.of(CATEGORY_BAND1, CATEGORY_BAND1, 
            CATEGORY_BAND2, CATEGORY_BAND3, BRANDTAG,
            AIRPORT, LANDMARK,
            EXACT, EXACT_POPULAR, EXACT_ADDRESSTAG,
            ACRONYM, BOUNDINGBOX_ADJACENT,
            BOUNDINGBOX_INNER,
            CHAIN_BAND1, CHAIN_BAND2, CHAIN_BAND3,
            GROUP1, GROUP2);
    
    /** Medium Types. **/
    static Set<MatchType> mediumExactMatchTypeSet = EnumSet.of(WORDGRAM_ADDRESSTAG);
    
    static Set<MatchType> mediumMatchTypeSet = EnumSet.of(WORDGRAM,
            AIRPORT_WORDGRAM, LANDMARK_WORDGRAM, WORD_GRAM_POPULAR, BRANDTAG_FUZZY, 
            ACRONYM_PREFIX);
    
    /** Fuzzy Types. **/
    static Set<MatchType> fuzzyMatchTypeSet = EnumSet.of(FUZZY, 
            METAPHONE, PARTIAL);
    
    /**
     * CATEGORY_BRAND_FUZZY, CATEGORY_BRAND_EXACT and WORDGRAM_ADDRESSTAG are in none of the three
     * checked sets, so all three is... methods return false for them.
     */
    public static boolean isExactMatchType(MatchType matchType) {
        return exactMatchTypeSet.contains(matchType);
    }
    
    public static boolean isMediumMatchType(MatchType matchType) {
        return mediumMatchTypeSet.contains(matchType);
    }
    
    /**
     * True only for FUZZY, METAPHONE and PARTIAL.
     */
    public static boolean isFuzzyMatchType(MatchType matchType) {
        return fuzzyMatchTypeSet.contains(matchType);
    }
    
}
