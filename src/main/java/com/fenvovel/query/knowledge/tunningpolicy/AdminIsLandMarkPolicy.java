/*
 * For Chinese requests, asks a LandmarkQueryUnderstander whether the city or locality tag of the
 * top candidate names a landmark. If it does, a copy of the candidate is inserted first, with that
 * tag turned into a zero-score UNKNOWN tag at the end of the list and the score raised by
 * BOOST_DELIMITER_SCORE_2. Returns true only when such a candidate is added, and it throws no
 * checked exception.
 */
package com.fenvovel.query.knowledge.tunningpolicy;

import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.queryunderstanding.LandmarkQueryUnderstander;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * If the top candidate of a query contain an admin and the containing admin itself is a landmark, it may be good to add it
 */
public class AdminIsLandMarkPolicy extends AbstractTunePolicy
{
    @Override
    public boolean tune(List<TaggingCandidate> taggingCandidates, QueryIdentifierContext taggingContext) {
        //this rule is only work for CHINESE now
        if (CollectionUtils.isEmpty(taggingCandidates) || taggingCandidates.get(0).getTagList().size() < 3 || !Locale.CHINESE.getLanguage().equalsIgnoreCase(taggingContext.getRequestLanguage())) {
            return false;
        }

        TaggingCandidate taggingCandidate = taggingCandidates.get(0);
        boolean hasImplicitCountry = false;
        List<Tag> tagList = taggingCandidate.getTagList();
        for (Tag token: tagList) {
            if (token.getType() ==  Tag.TagType.IMPLICIT_COUNTRY) {
                hasImplicitCountry = true;
                break;
            }
        }

        //only works for city and locality, take the last admin tag to test whether it's locality or city
        Tag tag = null;
        int tagIndex = 0;

        // With an implicit country the tag two from the end is tested, otherwise the last tag.
        if (hasImplicitCountry) {
            tag = tagList.get(tagList.size() - 2);
            tagIndex = tagList.size() - 2;
        } else {
            tag = tagList.get(tagList.size() - 1);
            tagIndex = tagList.size() - 1;
        }

        if (tag.getType() != Tag.TagType.LOCALITY && tag.getType() != Tag.TagType.CITY) {
            return false;
        }

        //check whether the city name can hit a landmark
        LandmarkQueryUnderstander qu = new LandmarkQueryUnderstander();
        PlaceSearchContext placeSearchContext = new PlaceSearchContext();
        Set<String> expandedQueries = new HashSet<String>();
        expandedQueries.add(tag.getName());
        placeSearchContext.setExpandedQueries(expandedQueries);
        // The only input given is the expanded query set holding the tag name, with a null first
        // argument. A non-null, non-empty result map marks the name as a landmark.
        Map<?, ?> landMarks = qu.understandQuery(null, placeSearchContext);
        boolean isCityLandMark = false;
        if (landMarks != null && landMarks.size() > 0) {
            isCityLandMark = true;
        }

        if (!isCityLandMark) {
            return false;
        }

        List<Tag> newTagList = new LinkedList<Tag>();
        Tag otherTag = null;
        // Rebuilds the list in order, skipping the tested tag and appending it last as UNKNOWN
        // with score 0. For example, [A, B, LOCALITY] becomes [A, B, UNKNOWN(locality name)].
        for (int i = 0; i < taggingCandidate.getTagList().size(); i++) {
            if (tagIndex == i) {
                otherTag = new Tag(Tag.TagType.UNKNOWN, taggingCandidate.getTagList().get(i).getName(), 0d);
            } else {
                newTagList.add(taggingCandidate.getTagList().get(i));
            }
        }
        newTagList.add(otherTag);

        // Runs on the LinkedList, which supports iterator removal, so implicit-country tags are
        // dropped if no admin role is left.
        cleanupImplicitCountry(newTagList);
        TaggingCandidate newTaggingCandidate = new TaggingCandidate(newTagList);
        newTaggingCandidate.setScore(taggingCandidate.getScore() + BOOST_DELIMITER_SCORE_2);
        newTaggingCandidate.setTaggingStatus(taggingCandidate.getTaggingStatus());
        updateAdminCenters(newTaggingCandidate);
        // Placing the candidate at index 0 makes it the top candidate, ahead of the original.
        taggingCandidates.add(0, newTaggingCandidate);
        return true;
    }
}
