/*
 * Tunes the top tagging candidate when its last tag is UNKNOWN and exactly one character long but
 * not a door number for the request country, by folding that character into the tag before it. The
 * merge target is the second-to-last tag, or the one before an IMPLICIT_COUNTRY tag, and earlier
 * tags are copied unchanged. The new candidate is placed at the front, scoring 0.1 above the old
 * one, which may then be demoted to 0.1. tune returns true only when the new candidate is
 * inserted.
 */
package com.fenvovel.query.knowledge.tunningpolicy;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.address.street.StreetTypeIdentifier;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class UnknownIsSingleWordPolicy extends AbstractTunePolicy {
    @Override
    public boolean tune(List<TaggingCandidate> tcl, QueryIdentifierContext context) {
        if (CollectionUtils.isEmpty(tcl)) {
            return false;
        }
        TaggingCandidate tc = tcl.get(0);
        if (Tag.TagType.UNKNOWN == tc.getTagList().get(tc.getTagList().size() - 1).getType()) {
            String unKnowTag = tc.getTagList().get(tc.getTagList().size() - 1).getName();

            boolean isSingleWord = false;
            // Length is counted in Java chars, so a character outside the Basic Multilingual
            // Plane, which takes two chars, does not count as a single word.
            if (StringUtils.isNotEmpty(unKnowTag) && unKnowTag.length() == 1) {
                isSingleWord = true;
            }
            if (!isSingleWord || tc.getTagList().size() < 2
                    || StreetTypeIdentifier.isDoorNumber(context.getRequestCountry(), unKnowTag)) {
                return false;
            }

            List<Tag> newTag = new LinkedList<>();
            boolean tcOldImplicitCountry = false;

            // With an IMPLICIT_COUNTRY tag in second-to-last place, the merge target is the tag
            // before it: [A, B, IMPLICIT_COUNTRY, "c"] becomes [A, IMPLICIT_COUNTRY,
            // "Bc"(UNKNOWN)] before cleanupImplicitCountry runs.
            if (tc.getTagList().get(tc.getTagList().size() - 2).getType() == Tag.TagType.IMPLICIT_COUNTRY) {
                if (tc.getTagList().size() < 3) {
                    return false;
                }
                tcOldImplicitCountry = true;
            }

            for (int i = 0; i < tc.getTagList().size() - (tcOldImplicitCountry ? 3 : 2); i++) {
                newTag.add(tc.getTagList().get(i));
            }

            if (tcOldImplicitCountry)
                newTag.add(tc.getTagList().get((tc.getTagList().size() - 2)));

            String newCity = tc.getTagList().get((tc.getTagList().size() - (tcOldImplicitCountry ? 3 : 2))).getName()
                    + tc.getTagList().get(tc.getTagList().size() - 1).getName();
            newTag.add(new Tag(Tag.TagType.UNKNOWN, newCity, 0.0));
            cleanupImplicitCountry(newTag);

            TaggingCandidate tc1 = new TaggingCandidate(newTag);

            if (isSingleWord) {
                tc1.setScore(tc.getScore() + 0.1);
            }

            tc1.setTaggingStatus(tc.getTaggingStatus());
            updateAdminCenters(tc1);
            tcl.add(0, tc1);
            // The original candidate, now at index 1, is forced to 0.1 when meetDuplicateCity
            // holds.
            if (meetDuplicateCity(tc, context)) {
                tc.setScore(0.1);
            }
            return true;
        } else {
            return false;
        }
    }
}
