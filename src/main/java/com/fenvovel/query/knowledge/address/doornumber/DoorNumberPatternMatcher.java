/*
 * Holds the outcome of matching one door string: at most one exact pattern match plus a set of
 * fuzzy matches, and answers whether either kind was found.
 */
package com.fenvovel.query.knowledge.address.doornumber;

import java.util.Set;

/**
 * Class used to keep information of matched result of door number pattern.
 *
 */
@Deprecated
public class DoorNumberPatternMatcher {
    private MatchedDoorNumber matchedPattern;
    private Set<MatchedDoorNumber> fuzzyMatchedPatterns;

    public DoorNumberPatternMatcher(MatchedDoorNumber matchedPattern, Set<MatchedDoorNumber> fuzzyMatchedPatterns) {
        this.matchedPattern = matchedPattern;
        this.fuzzyMatchedPatterns = fuzzyMatchedPatterns;
    }

    public MatchedDoorNumber getExactMatchedPattern() {
        return matchedPattern;
    }

    public Set<MatchedDoorNumber> getFuzzyMatchedPatterns() {
        return fuzzyMatchedPatterns;
    }

    /**
     * A null fuzzy set, as built by getPatternMatcherByCode, counts the same as an empty one, so
     * only the exact match can make this true.
     */
    public boolean matched() {
        return matchedPattern != null || (fuzzyMatchedPatterns != null && (!fuzzyMatchedPatterns.isEmpty()));
    }

    public boolean exactMatched() {
        return matchedPattern != null;
    }

}
