/*
 * Works only on the first candidate of a Chinese-language request, and only when its last tag is
 * UNKNOWN and it has a non-empty locality name. The leading tags are copied, and the tag before
 * the trailing unknown is merged with it into one UNKNOWN tag. With an implicit country present,
 * the tag two places before the end is merged and the one just before the end is kept. The new
 * candidate takes the root's score and tagging status, is updated by updateAdminCenters and
 * appended, and both it and the root are marked weak. Returns true only when a candidate is added.
 */
package com.fenvovel.query.knowledge.tunningpolicy;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * For Chinese queries whose top candidate has a locality and ends with unknown text, adds a weak candidate
 * that merges the tag before the trailing text into one unknown tag.
 */
public class SpecialLocalityPolicy extends AbstractTunePolicy {

    @Override
    public boolean tune(List<TaggingCandidate> candidateList, QueryIdentifierContext context) throws IOException {
        if (CollectionUtils.isEmpty(candidateList) || candidateList.get(0).getTagList().size() < 2 || !Locale.CHINESE.getLanguage()
                .equalsIgnoreCase(context.getRequestLanguage())) {
            return false;
        }

        TaggingCandidate root = candidateList.get(0);
        // Only a trailing unknown tag is merged; any other last tag ends the policy.
        if (root.getTagList().get(root.getTagList().size() - 1).getType() != Tag.TagType.UNKNOWN) {
            return false;
        }
        boolean impliedCountry = false;
        String localityName = "";
        for (Tag tag : root.getTagList()) {
            if (tag.getType() == Tag.TagType.IMPLICIT_COUNTRY) {
                impliedCountry = true;
            } else if (tag.getType() == Tag.TagType.LOCALITY) {
                // With several locality tags the last name is kept; only its presence matters
                // below.
                localityName = tag.getName();
            }
        }

        if (StringUtils.isEmpty(localityName)) {
            return false;
        }

        if (impliedCountry && root.getTagList().size() == 2) {
            return false;
        }

        List<Tag> newTagList = new LinkedList<>();
        // Count of leading tags copied unchanged: LOCALITY, UNKNOWN gives 0, so the result is one
        // unknown tag joining both names; A, LOCALITY, IMPLICIT_COUNTRY, UNKNOWN gives 1, keeping
        // A and the implicit country.
        int remainLast = 0;
        if (impliedCountry) {
            remainLast = root.getTagList().size() - 3;
        } else {
            remainLast = root.getTagList().size() - 2;
        }
        for (int i = 0; i < remainLast; i++) {
            newTagList.add(root.getTagList().get(i));
        }

        if (impliedCountry) {
            Tag local = root.getTagList().get(root.getTagList().size() - 2);
            if (root.getTagList().size() == 3 && local.getType() == Tag.TagType.IMPLICIT_COUNTRY) {
                // a lone implicit country is not kept
            } else {
                newTagList.add(local);
            }
            // The two names are joined directly with no separator between them.
            newTagList.add(new Tag(Tag.TagType.UNKNOWN, root.getTagList().get(root.getTagList().size() - 3).getName()
                    + root.getTagList().get(root.getTagList().size() - 1).getName(), 0.0));
        } else {
            newTagList.add(new Tag(Tag.TagType.UNKNOWN,
                    root.getTagList().get(root.getTagList().size() - 2).getName() + root.getTagList()
                            .get(root.getTagList().size() - 1).getName(), 0.0));
        }

        // Applied to the new tag list only, before the candidate is built from it.
        cleanupImplicitCountry(newTagList);
        TaggingCandidate newCandidate = new TaggingCandidate(newTagList);
        newCandidate.setScore(root.getScore());

        newCandidate.setTaggingStatus(root.getTaggingStatus());

        updateAdminCenters(newCandidate);
        // Appended at the end, so the root stays first in the list.
        candidateList.add(newCandidate);
        newCandidate.getTaggingStatus().setWeakCandidate(true);
        // The root is marked weak too, so neither reading is kept as a strong candidate.
        root.getTaggingStatus().setWeakCandidate(true);
        return true;
    }
}
