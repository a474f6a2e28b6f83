/*
 * Groups all candidates by their admin role count. Inside each group it keeps only those whose
 * CITY and LOCALITY tags are all exact matches, or the whole group when none are. The list is
 * cleared and refilled in place, then re-sorted with TAGGING_CANDIDATES_RANKER. The method returns
 * false even when candidates were dropped.
 */
package com.fenvovel.query.knowledge.tunningpolicy;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.address.multifield.ExtendAdminCandidateGenerator;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class FilterNotExactPolicy extends AbstractTunePolicy {

    /**
     * Tag types whose exact-match flag is tested. Tags of any other type never disqualify a
     * candidate.
     */
    private static List<Tag.TagType> SUPPORTED_TAGS = Arrays.asList(Tag.TagType.CITY, Tag.TagType.LOCALITY);

    @Override
    public boolean tune(List<TaggingCandidate> taggingCandidates, QueryIdentifierContext identifierContext) throws IOException {
        // A single candidate is left alone, since filtering could only keep it.
        if (CollectionUtils.isEmpty(taggingCandidates) || taggingCandidates.size() == 1) {
            return false;
        }

        // LinkedHashMap keeps groups in the order first seen. Because Collections.sort is stable,
        // that order survives only among candidates the ranker treats as equal.
        Map<Integer, List<TaggingCandidate>> taggingCandidatesMap = new LinkedHashMap<>();

        for (TaggingCandidate candidate : taggingCandidates) {
            int adminRoleCount = AdminCandidateGenerateHelper.adminRoleCount(candidate.getTagList());
            List<TaggingCandidate> candidateList = taggingCandidatesMap.get(adminRoleCount);
            if (CollectionUtils.isEmpty(candidateList)) {
                candidateList = new ArrayList<>();
                taggingCandidatesMap.put(adminRoleCount, candidateList);
            }

            candidateList.add(candidate);
        }

        taggingCandidates.clear();

        // within each admin count group, keep only exact-matched candidates when there are any
        for (Map.Entry<Integer, List<TaggingCandidate>> entry : taggingCandidatesMap.entrySet()) {
            List<TaggingCandidate> taggingCandidateList = entry.getValue();
            List<TaggingCandidate> exactCandidateList = new ArrayList<>();
            for (TaggingCandidate candidate : taggingCandidateList) {
                // A candidate with no CITY or LOCALITY tag counts as exact. Example: a group
                // holding A (exact CITY) and B (inexact LOCALITY) keeps only A, while a group
                // whose only member is inexact keeps it.
                boolean isExact = true;
                for (Tag tag : candidate.getTagList()) {
                    if (isSupportedAdmin(tag)) {
                        if (!tag.isExactMatch()) {
                            isExact = false;
                            break;
                        }
                    }
                }

                if (isExact) {
                    exactCandidateList.add(candidate);
                }
            }

            if (CollectionUtils.isNotEmpty(exactCandidateList)) {
                taggingCandidates.addAll(exactCandidateList);
            } else {
                taggingCandidates.addAll(taggingCandidateList);
            }
        }

        Collections.sort(taggingCandidates, ExtendAdminCandidateGenerator.TAGGING_CANDIDATES_RANKER);
        return false;
    }
    private boolean isSupportedAdmin(Tag tag) {
        for (Tag.TagType type : SUPPORTED_TAGS) {
            if (tag.getType() == type) {
                return true;
            }
        }

        return false;
    }

}
