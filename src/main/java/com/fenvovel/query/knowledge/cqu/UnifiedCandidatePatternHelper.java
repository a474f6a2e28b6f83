package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.query.knowledge.Tag;

import org.apache.commons.collections4.CollectionUtils;

/**
 * helper functions for unified candidate pattern
 */
public class UnifiedCandidatePatternHelper {
    private static final double MAX_PATTERN_GAP = 0.25;
    private static final double MAX_CONF_GAP = 0.20;

    /**
     * get admin role pattern count
     *
     * @param pattern
     * @return
     */
    public static int getAdminRoleCount(String pattern) {
        // Counts each '3', '4' or '5' character, so "3457" gives 3.
        int adminRoleCount = 0;
        for (int i=0; i < pattern.length(); i++) {
            if (pattern.charAt(i) == '3'
                    || pattern.charAt(i) == '4' || pattern.charAt(i) == '5') {
                adminRoleCount++;
            }
        }
        return adminRoleCount;
    }

    /**
     * Returns true when the candidate should be pruned. Checks run in order and the first one that
     * matches decides. An empty tagging result never prunes.
     */
    public static boolean isSkipCandidate(DictBasedTaggingResult tagResult, UnifiedSearchTermCandidate candidate) {
        if (CollectionUtils.isEmpty(tagResult.getTaggingCandidates()))
            return false;

        Tag.TagType candidateEntityType = UnifiedCandidateHelper.getEntityType(candidate);
        // use entity type in pattern features
        if (candidate.getPatternScore() < 1.0 && (candidateEntityType == Tag.TagType.STREET || candidateEntityType == Tag.TagType.BRAND)) {
            if (tagResult.getIdentifiedTagTypeList().contains(candidateEntityType)) {
                // skip street or brand with identified pattern entities
                return true;
            }
        }

        // check max score map
        Double maxPatternScore = tagResult.getMaxPatternScoreMap().get(candidateEntityType);
        // Per entity type, a pattern score more than 0.25 below the best is pruned, e.g. best 0.9
        // prunes 0.6 and keeps 0.7. The confidence check below uses a 0.20 gap and applies only
        // when the pattern score is below 1.0.
        if (maxPatternScore != null && candidate.getPatternScore() < maxPatternScore - MAX_PATTERN_GAP) {
            //pruning: pattern score is too low than the max pattern score for the current candidate type
            return true;
        }
        // check max score map for confidence score
        Double maxConfScore = tagResult.getMaxConfScoreMap().get(candidateEntityType);
        // exception: perfect street pattern score
        if (maxConfScore != null && candidate.getConfidenceScore() < maxConfScore - MAX_CONF_GAP  && candidate.getPatternScore() < 1.0) {
            //pruning: conf score is too low than the max conf score for the current candidate type
            return true;
        }

        // check pattern
        String curPattern = UnifiedSearchTermCandidate.getEncodedPattern(candidate);

        // skip broad admin single tag
        if (candidateEntityType == Tag.TagType.ADMIN) {
            // A one-character admin pattern is skipped when the tagging result already identified
            // it.
            if (curPattern.length() == 1) {
                String basePattern = curPattern;
                if (tagResult.containsIdentifiedPattern(basePattern))
                    return true;
            }
        }

        // may need to check roles before doorPattern to make place type matching work
        //pruning if cur candidate pattern length exceeds admin pattern length or contains UnknownPlaceName

        if (tagResult.hasDoorStreetPattern()) {
            int topStreetPatternDoorRoleCount = tagResult.getDoorStreetPatternRoleCount();
            // With a door-street role count of 3, patterns of length 4 or more are skipped. So are
            // patterns ending in "7" or containing "20".
            if (curPattern.length() >= topStreetPatternDoorRoleCount+1
                    || endsWithUnknown(curPattern) || curPattern.contains("20")) {
                // skip longer pattern or pattern with Unknown
                return true;
            }
        }
        // candidate pattern cannot be the admin prefix of the street or category
        boolean isCurPatternOnlyUnknownCity = curPattern.equals("21");

        if ((tagResult.getIdentifiedTagTypeList().contains(Tag.TagType.STREET) || tagResult.getIdentifiedTagTypeList().contains(Tag.TagType.STREETTYPE))
                && isCurPatternOnlyUnknownCity) {
            return true;

        } else {
            // skip single role broad admin tagging
            if (tagResult.getTopPattern().length() == 1) {
                // When the top pattern has one character, only candidate patterns of one or two
                // characters survive.
                if (curPattern.length() > 2) // permit CU or CU
                    return true;
            }
            // skip specific unknown pattern
            if (endsWithUnknown(tagResult.getTopPattern())
                    && curPattern.length() > tagResult.getTopPattern().length()) {
                return true;
            }

            Tag.TagType tagType = UnifiedCandidateHelper.getEntityType(candidate);
            if (tagType == Tag.TagType.ADMIN) {
                return false;
            } else {
                // less may lead to correct admin broad tagging
                // ex. <new><york ny> to <new york> <ny>

                int bestAdminRoleCount = tagResult.getBestAdminPatternRoleCount();
                // in case of additional admin from non-admin matching
                int curAdminRoleCount = getAdminRoleCount(curPattern);
                // Only brand and street candidates reach this point, since admin candidates
                // returned false above. Example: "3457" has 3 admin roles and is pruned when the
                // best count is 2.
                if (curAdminRoleCount > bestAdminRoleCount) {
                    // pruning if admin role count greater than the best admin role count for query
                    return true;
                }
                // always permit skipping pattern with unknown tag in the middle or in the beginning
            }
        }
        return false;
    }

    private static boolean endsWithUnknown(String pattern) {
        return pattern.endsWith("7");
    }
}
