/*
 * Re-ranks candidates by whether their city, locality or county tags were exact matches. Each
 * candidate is classed as bad if it has one of those tags without the matching exact-match flag in
 * its tagging status, and as good otherwise. Scores change only when both groups are non-empty.
 * The method always returns false and never reorders the list.
 */
package com.fenvovel.query.knowledge.tunningpolicy;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * THIS CLASS SHOULD NOT CONTAIN ANY SPECIFICATION FOR ANY SPECIFIC COUNTRY
 *
 * Tune policy to penalize or re-rank the alias candidate such like Oahe (lake) vs New Oahe (city)
 */

public class AdminAliasPenalizePolicy extends AbstractTunePolicy
{
    private static final double TUNE_SCORE = 0.05d;

    @Override
    public boolean tune(List<TaggingCandidate> taggingCandidates, QueryIdentifierContext taggingContext) throws IOException
    {
        // With fewer than two candidates there is nothing to rank against.
        if (CollectionUtils.isEmpty(taggingCandidates) || taggingCandidates.size() == 1) {
            return false;
        }

        Set<Integer> goodPos = new HashSet<>();
        Set<Integer> badPos = new HashSet<>();
        for (int i = 0; i < taggingCandidates.size(); i++) {
            TaggingCandidate candidate = taggingCandidates.get(i);
            // Checks run in the order city, locality, county, and the first failing check decides.
            // A candidate with none of those tags counts as good.
            if (!candidate.getTaggingStatus().isExactMatchCity() && existAdminTag(candidate, Tag.TagType.CITY)) {
                badPos.add(i);
            } else if (!candidate.getTaggingStatus().isExactMatchLocality() && existAdminTag(candidate, Tag.TagType.LOCALITY)) {
                badPos.add(i);
            } else if (!candidate.getTaggingStatus().isExactMatchCounty() && existAdminTag(candidate, Tag.TagType.COUNTY)) {
                badPos.add(i);
            } else {
                goodPos.add(i);
            }
        }

        // If all candidates are good or all are bad, nothing changes. Otherwise, for example, a
        // non-exact city candidate at 0.8 and an exact one at 0.7 both end at 0.75.
        if (CollectionUtils.isNotEmpty(badPos) && CollectionUtils.isNotEmpty(goodPos)) {
            for (Integer pos : badPos) {
                taggingCandidates.get(pos).setScore(taggingCandidates.get(pos).getScore() - TUNE_SCORE);
            }

            for (Integer pos : goodPos) {
                taggingCandidates.get(pos).setScore(taggingCandidates.get(pos).getScore() + TUNE_SCORE);
            }
        }

        return false;
    }

    /**
     * Linear scan over the tag list; true as soon as any tag has the given type.
     */
    private boolean existAdminTag(TaggingCandidate candidate, Tag.TagType tagType)
    {
        for (Tag tag : candidate.getTagList()) {
            if (tagType == tag.getType()) {
                return true;
            }
        }
        return false;
    }
}
