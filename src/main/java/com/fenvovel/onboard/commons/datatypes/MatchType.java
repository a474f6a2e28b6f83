/*
 * Lists match kinds and sorts them into strength tiers through static sets, which the
 * is...MatchType predicates query by membership. A type may sit in two tiers: LANDMARK, EXACT and
 * EXACT_ADDRESSTAG are both super and exact. CATEGORY_BRAND_FUZZY, CATEGORY_BRAND_EXACT and
 * HERE_CLOUD belong to no tier, so every predicate returns false for them.
 */
package com.fenvovel.onboard.commons.datatypes;

import java.util.EnumSet;
import java.util.Set;

public enum MatchType
{
	WORDGRAM,WORDGRAM_SPELLCHECK, PARTIAL, METAPHONE, FUZZY, CATEGORY_BRAND_FUZZY, CATEGORY_BRAND_EXACT, CATEGORY_BAND1, CATEGORY_BAND2, CATEGORY_BAND3, AIRPORT, LANDMARK, BRANDTAG, EXACT_ADDRESSTAG, WORDGRAM_ADDRESSTAG, EXACT, FAR_AWAY_EXACT, EXACT_POPULAR, WORD_GRAM_POPULAR, AIRPORT_WORDGRAM, LANDMARK_WORDGRAM, BRANDTAG_FUZZY, 
	BOUNDINGBOX_ADJACENT, BOUNDINGBOX_INNER, CHAIN_BAND1, CHAIN_BAND2, CHAIN_BAND3, GROUP1, GROUP2, ACRONYM, ACRONYM_PREFIX, KEYWORD_PREFIX, HERE_CLOUD;

    /**
     * The set fields are declared further down without initializers, so they keep the values
     * assigned in this block.
     */
    static
    {
    	superMatchTypeSet = EnumSet.of(LANDMARK, EXACT, EXACT_ADDRESSTAG);
        
        exactMatchTypeSet = EnumSet.of(CATEGORY_BAND1, CATEGORY_BAND1, CATEGORY_BAND2, CATEGORY_BAND3, BRANDTAG, AIRPORT, LANDMARK, EXACT, FAR_AWAY_EXACT, EXACT_POPULAR, EXACT_ADDRESSTAG, ACRONYM, BOUNDINGBOX_ADJACENT, BOUNDINGBOX_INNER, CHAIN_BAND1, CHAIN_BAND2, CHAIN_BAND3, GROUP1, GROUP2);
        
        mediumExactMatchTypeSet = EnumSet.of(WORDGRAM_ADDRESSTAG);
        
        mediumMatchTypeSet = EnumSet.of(WORDGRAM, AIRPORT_WORDGRAM, LANDMARK_WORDGRAM, WORD_GRAM_POPULAR, BRANDTAG_FUZZY, ACRONYM_PREFIX, KEYWORD_PREFIX);
        
        fuzzyMatchTypeSet = EnumSet.of(FUZZY, METAPHONE, PARTIAL, WORDGRAM_SPELLCHECK);
        
    }
    
    static Set<MatchType> superMatchTypeSet;
    
    static Set<MatchType> exactMatchTypeSet;
	
	static Set<MatchType> mediumExactMatchTypeSet;
    
    static Set<MatchType> mediumMatchTypeSet;
    
    static Set<MatchType> fuzzyMatchTypeSet;
    
    /**
     * Each check is a constant-time EnumSet lookup, and no code here writes the sets after class
     * initialization.
     */
    public static boolean isSuperMatchType(final MatchType type)
	{
    	return superMatchTypeSet.contains(type);
    }
    
    public static boolean isExactMatchType(final MatchType type)
	{
    	return exactMatchTypeSet.contains(type);
    }
    
    public static boolean isMediumMatchType(final MatchType type)
	{
    	return mediumMatchTypeSet.contains(type);
    }
    
    public static boolean isFuzzyMatchType(final MatchType type)
	{
    	return fuzzyMatchTypeSet.contains(type);
    }
}
