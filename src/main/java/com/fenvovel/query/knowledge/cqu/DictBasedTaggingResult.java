/*
 * Collects accepted tagging candidates one at a time through addGoodCandidate. From each
 * candidate's encoded pattern and scores it keeps running summaries: whether any pattern has a
 * door-street pair, the smallest positive admin role count, the best pattern and confidence score
 * per entity type, and the entity type of every candidate. The candidate list and the pattern list
 * grow in step, so index i of one matches index i of the other. Getters hand out the internal
 * collections themselves, and the summaries cover only candidates added before the call.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.query.knowledge.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class DictBasedTaggingResult {
    private static String MAX_ADMIN_PATTERN = "3456";
    private static int MAX_ADMIN_PATTERN_LENGTH = MAX_ADMIN_PATTERN.length();
    private static int MAX_ROLE_COUNT = 10;

    private List<UnifiedSearchTerm> extendSearchTermList = new ArrayList<UnifiedSearchTerm>();
    private List<UnifiedSearchTermCandidate> taggingCandidates = new ArrayList<UnifiedSearchTermCandidate>();
    private List<String> goodPatternList = new ArrayList<String>();
    private boolean hasDoorStreetPattern = false;
    /**
     * Starts at the length of MAX_ADMIN_PATTERN, which is 4, and only ever decreases through
     * Math.min in addGoodCandidate.
     */
    private int bestAdminPatternRoleCount = MAX_ADMIN_PATTERN_LENGTH;
    /**
     * Stays at MAX_ROLE_COUNT (10) until the first door-street pattern is seen.
     */
    private int doorStreetPatternRoleCount = MAX_ROLE_COUNT;
    private Map<Tag.TagType, Double> maxPatternScoreMap = new HashMap<Tag.TagType, Double>();
    private Map<Tag.TagType, Double> maxConfScoreMap = new HashMap<Tag.TagType, Double>();
    
    private List<Tag.TagType> identifiedTagTypeList = new ArrayList<Tag.TagType>();

    /**
     * True when a '0' and a '1' sit next to each other in either order. For example, "2013"
     * matches but "0231" does not.
     */
    private boolean hasDoorStreetPattern(String encodedPattern) {
        return (encodedPattern.contains("01") || encodedPattern.contains("10"));
    }

    public boolean hasDoorStreetPattern() {
        return hasDoorStreetPattern;
    }

    public int getBestAdminPatternRoleCount() {
        return bestAdminPatternRoleCount;
    }

    public int getDoorStreetPatternRoleCount() {
        return doorStreetPatternRoleCount;
    }

    public void addGoodCandidate(UnifiedSearchTermCandidate goodCandidate) {
        taggingCandidates.add(goodCandidate);

        String ecodedPattern = UnifiedSearchTermCandidate.getEncodedPattern(goodCandidate);
        goodPatternList.add(ecodedPattern);

        // check door street
        if (hasDoorStreetPattern == false) {
            // Only the first matching pattern sets the count; later door-street patterns leave
            // both the flag and the count unchanged.
            if (hasDoorStreetPattern(ecodedPattern)) {
                hasDoorStreetPattern = true;
                doorStreetPatternRoleCount = ecodedPattern.length();
            }
        }

        // keep the smallest admin role count of patterns holding a role 0, 1 or 2
        if ((ecodedPattern.indexOf('0') == -1 && ecodedPattern.indexOf('1') == -1 && ecodedPattern.indexOf('2') == -1)
                == false) {
            int adminPatternRoleCount = UnifiedCandidatePatternHelper
                    .getAdminRoleCount(ecodedPattern);
            // A zero or negative count is ignored, so a pattern with no admin roles cannot pull
            // the best count down.
            if (adminPatternRoleCount > 0) {
                bestAdminPatternRoleCount = Math.min(adminPatternRoleCount,
                        bestAdminPatternRoleCount);
            }
        }
        
        com.fenvovel.query.knowledge.Tag.TagType type = UnifiedCandidateHelper
                .getEntityType(goodCandidate.getSearchTermList());

        // Seeds the type's entry with 0.0 so the Math.max below has a value to compare against. As
        // a result, a type's recorded maximum never drops below 0.0.
        if (maxPatternScoreMap.get(type) == null) {
            maxPatternScoreMap.put(type, 0.0);
        }

        if (maxConfScoreMap.get(type) == null) {
            maxConfScoreMap.put(type, 0.0);
        }

        maxPatternScoreMap.put(type, Math.max(goodCandidate.getPatternScore(), maxPatternScoreMap.get(type)));
        maxConfScoreMap.put(type, Math.max(goodCandidate.getConfidenceScore(), maxConfScoreMap.get(type)));
        
        // Add each tag type that was identified.
        identifiedTagTypeList.add(UnifiedCandidateHelper.getEntityType(goodCandidate));
    }

    public List<UnifiedSearchTermCandidate> getTaggingCandidates() {
        return this.taggingCandidates;
    }

    /**
     * Returns the pattern of the first candidate added, or an empty string when none has been
     * added.
     */
    public String getTopPattern() {
        if (CollectionUtils.isNotEmpty(goodPatternList)) {
            return goodPatternList.get(0);
        } else {
            return "";
        }
    }

    public Map<Tag.TagType, Double> getMaxPatternScoreMap() {
        return this.maxPatternScoreMap;
    }

    public Map<Tag.TagType, Double> getMaxConfScoreMap() {
        return this.maxConfScoreMap;
    }

    public List<UnifiedSearchTerm> getExtendSearchTermList() {
        return extendSearchTermList;
    }

    public void setExtendSearchTermList(List<UnifiedSearchTerm> extendSearchTermList) {
        this.extendSearchTermList = extendSearchTermList;
    }

    public List<Tag.TagType> getIdentifiedTagTypeList() {
        return identifiedTagTypeList;
    }
    
    /**
     * Exact string comparison against every pattern added so far.
     */
    public boolean containsIdentifiedPattern(String ecodedPattern) {
        return goodPatternList.contains(ecodedPattern);
    }
}
