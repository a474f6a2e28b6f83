/*
 * Handles a top candidate that ends in an UNKNOWN tag whose name AmbiguousTagging flags. It merges
 * the preceding admin tag into that UNKNOWN text and inserts the result at index 0 with a score
 * 0.05 higher. The admin is taken two places from the end, or three when an implicit-country tag
 * is present. The original candidate is kept behind the new one.
 */
package com.fenvovel.query.knowledge.tunningpolicy;

import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.place.AmbiguousTagging;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;

public class AmbiguousUnknownPolicy extends AbstractTunePolicy {

    @Override
    public boolean tune(List<TaggingCandidate> taggingCandidates, QueryIdentifierContext identifierContext) throws IOException {
        if (CollectionUtils.isEmpty(taggingCandidates) || taggingCandidates.get(0).getTagList().size() < 3) {
            return false;
        }

        TaggingCandidate firstTaggingCandidate = taggingCandidates.get(0);
        Tag lastTag = firstTaggingCandidate.getTagList().get(firstTaggingCandidate.getTagList().size() - 1);

        if (lastTag.getType() != Tag.TagType.UNKNOWN) {
            return false;
        }

        // Same tag as lastTag, read again as the text to merge.
        Tag candidateTag = firstTaggingCandidate.getTagList().get(firstTaggingCandidate.getTagList().size() - 1);
        if (!AmbiguousTagging.containsAmbiguousTagging(candidateTag.getName())) {
            // candidateTag is not ambiguous tagging.
            return false;
        }

        boolean existImplicitCountry = false;
        List<Tag> tagList = firstTaggingCandidate.getTagList();
        for (Tag tag : tagList) {
            if (tag.getType() == Tag.TagType.IMPLICIT_COUNTRY) {
                existImplicitCountry = true;
                break;
            }
        }

        Tag adminTag = null;
        int adminIndex = 0;

        // Assumes the implicit-country tag sits between the admin and the trailing UNKNOWN.
        if (existImplicitCountry) {
            adminTag = tagList.get(tagList.size() - 3);
            adminIndex = tagList.size() - 3;
        } else {
            adminTag = tagList.get(tagList.size() - 2);
            adminIndex = tagList.size() - 2;
        }

        String appendedName = "";

        // Names are joined without a space only for Chinese requests in a Chinese-habit region.
        // Otherwise a single space separates them.
        if (KnowledgeHelper.isChineseHabitRegion() && Locale.CHINESE.getLanguage().equalsIgnoreCase(identifierContext.getRequestLanguage())) {
            appendedName = "";
        } else {
            appendedName = " ";
        }

        Tag newTag = new Tag(Tag.TagType.UNKNOWN, adminTag.getName() + appendedName + candidateTag.getName(), 0);

        List<Tag> newTagList = new LinkedList<>();

        // Drops the admin and every UNKNOWN tag, not only the trailing one, then appends the
        // merged tag last. Example (non-Chinese): [CITY X, DISTRICT Y, UNKNOWN Z] becomes [X,
        // UNKNOWN "Y Z"].
        for (int i = 0; i < firstTaggingCandidate.getTagList().size(); i++) {
            if (adminIndex != i && firstTaggingCandidate.getTagList().get(i).getType() != Tag.TagType.UNKNOWN) {
                newTagList.add(firstTaggingCandidate.getTagList().get(i));
            }
        }

        newTagList.add(newTag);

        cleanupImplicitCountry(newTagList);

        TaggingCandidate newTaggingCandidate = new TaggingCandidate(newTagList);
        newTaggingCandidate.setScore(firstTaggingCandidate.getScore() + 0.05);
        newTaggingCandidate.setTaggingStatus(firstTaggingCandidate.getTaggingStatus());

        updateAdminCenters(newTaggingCandidate);

        taggingCandidates.add(0, newTaggingCandidate);

        return true;
    }
}
