/*
 * Rewrites the top tagging candidate for Chinese requests when its trailing UNKNOWN tag begins
 * with a direction character, then an ordinal character, then a street-type character, as
 * StreetTypeIdentifier judges them for the request country. The admin tag just before that UNKNOWN
 * is folded into the UNKNOWN text. When an implicit-country tag is present, it is assumed to sit
 * between the two. The result is inserted at index 0 as a new candidate scored 0.1 below the
 * original, which stays in the list at index 1. True is returned only when a candidate was
 * inserted.
 */
package com.fenvovel.query.knowledge.tunningpolicy;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.address.street.StreetTypeIdentifier;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;

public class AdminWithDOSPolicy extends AbstractTunePolicy {

    /**
     * Needs at least two tags, so the last tag and the one before it both exist. An empty list or
     * a non-Chinese request returns false without touching anything.
     */
    @Override
    public boolean tune(List<TaggingCandidate> taggingCandidates, QueryIdentifierContext identifierContext)  {
        // Chinese queries whose trailing unknown part starts with direction + ordinal + street type
        if (CollectionUtils.isEmpty(taggingCandidates) || taggingCandidates.get(0).getTagList().size() < 2 || !Locale.CHINESE.getLanguage().equalsIgnoreCase(identifierContext.getRequestLanguage())) {
            return false;
        }

        TaggingCandidate firstTaggingCandidate = taggingCandidates.get(0);

        Tag lastTag = firstTaggingCandidate.getTagList().get(firstTaggingCandidate.getTagList().size() - 1);
        if (lastTag.getType() != Tag.TagType.UNKNOWN) {
            return false;
        }

        // the unknown part must begin with a direction, an ordinal and a street type character
        if (lastTag.getName().length() <= 2 || !(StreetTypeIdentifier.isDirection(identifierContext.getRequestCountry(), String.valueOf(lastTag.getName().charAt(0)))
                && StreetTypeIdentifier.isOrdinal(identifierContext.getRequestCountry(), String.valueOf(lastTag.getName().charAt(1)))
                && StreetTypeIdentifier.isStreetType(identifierContext.getRequestCountry(), String.valueOf(lastTag.getName().charAt(2))))) {
            // Reached when the UNKNOWN text is shorter than three characters or any of the three
            // character checks fails. The length test keeps charAt(2) in range.
            return false;
        }

        // the query may also contain an implicit country
        boolean existImplicitCountry = false;
        for (Tag tag : firstTaggingCandidate.getTagList()) {
            if (tag.getType() == Tag.TagType.IMPLICIT_COUNTRY) {
                existImplicitCountry = true;
                break;
            }
        }
        // With an implicit country the admin sits at size-3. A two-tag list would give index -1,
        // so it is rejected here.
        if (existImplicitCountry && firstTaggingCandidate.getTagList().size() == 2) {
            return false;
        }

        List<Tag> newTagList = new LinkedList<>();
        // Number of leading tags copied unchanged, meaning every tag before the admin. Example:
        // [CITY A, DISTRICT B, UNKNOWN U] gives 3-2 = 1, so only A is copied. With an implicit
        // country the extra tag is excluded as well.
        int adminTagSize = 0;
        if (existImplicitCountry) {
            adminTagSize = firstTaggingCandidate.getTagList().size() - 3;
        } else {
            adminTagSize = firstTaggingCandidate.getTagList().size() - 2;
        }

        for (int i = 0; i < adminTagSize; i++) {
            newTagList.add(firstTaggingCandidate.getTagList().get(i));
        }

        // The implicit-country branch keeps the tag at size-2, then merges the tag at size-3 with
        // the last UNKNOWN. The other branch merges size-2 with the last tag. Names are joined
        // with no separator, so the example above yields [A, UNKNOWN "BU"].
        if (existImplicitCountry) {
            newTagList.add(firstTaggingCandidate.getTagList().get(firstTaggingCandidate.getTagList().size() - 2));
            newTagList.add(new Tag(Tag.TagType.UNKNOWN, firstTaggingCandidate.getTagList().get(firstTaggingCandidate.getTagList().size() - 3).getName()
                    + firstTaggingCandidate.getTagList().get(firstTaggingCandidate.getTagList().size() - 1).getName(), 0));
        } else {
            newTagList.add(new Tag(Tag.TagType.UNKNOWN, firstTaggingCandidate.getTagList().get(firstTaggingCandidate.getTagList().size() - 2).getName()
                    + firstTaggingCandidate.getTagList().get(firstTaggingCandidate.getTagList().size() - 1).getName(), 0));
        }

        cleanupImplicitCountry(newTagList);

        TaggingCandidate newTaggingCandidate = new TaggingCandidate(newTagList);
        // Scored 0.1 below the original even though it is placed ahead of it at index 0. The
        // tagging status is carried over unchanged.
        newTaggingCandidate.setScore(firstTaggingCandidate.getScore() - 0.1);
        newTaggingCandidate.setTaggingStatus(firstTaggingCandidate.getTaggingStatus());

        updateAdminCenters(newTaggingCandidate);

        taggingCandidates.add(0, newTaggingCandidate);

        return true;
    }


}
