/*
 * For Korean requests, joins each candidate's last admin name with the first word of its trailing
 * tag and looks the result up as an exact POI. On a hit, a new tag list is built in which the
 * admin is merged into an UNKNOWN tag, and a new candidate with the score raised by
 * DETECT_BOOST_SCORE is queued. Queued candidates are appended only after the loop, so iteration
 * never sees them. The method returns false even when candidates are added.
 */
package com.fenvovel.query.knowledge.tunningpolicy;

import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.Query;

/**
 * Joins the last admin with the first word of the trailing unknown part and, if that is an exact POI,
 * adds a boosted candidate where the admin becomes part of the unknown part.
 */
public class AdminIsPartialUnknownPolicy extends AbstractTunePolicy
{
    private static final List<String> SEPERATORS = Arrays.asList(" ");
    /**
     * Added to the source candidate's score, so a 0.6 candidate yields a 0.8 one.
     */
    private static final double DETECT_BOOST_SCORE = 0.2d;

    @Override
    public boolean tune(List<TaggingCandidate> taggingCandidates, QueryIdentifierContext taggingContext) throws IOException
    {
        // The language must be exactly "ko", ignoring case.
        if(CollectionUtils.isEmpty(taggingCandidates) || !"ko".equalsIgnoreCase(taggingContext.getRequestLanguage())) {
            return false;
        }

        List<TaggingCandidate> newTaggingCandidates = new ArrayList<TaggingCandidate>();
        for (TaggingCandidate taggingCandidate: taggingCandidates) {
            List<Tag> tagList = taggingCandidate.getTagList();
            // Candidates with fewer than three tags, or for which
            // AdminCandidateGenerateHelper.noUnknown returns true, are skipped.
            if(tagList.size() < 3 || AdminCandidateGenerateHelper.noUnknown(tagList)) {
                continue;
            }
            // The last tag is read as the unknown text.
            String unknown = tagList.get(tagList.size() - 1).getName();
            //Assume there are at most one implicit country
            boolean hasImplicitCountry = containsImplicitCountry(tagList);
            String unknownTerm = getUnknownTerm(unknown);

            //build query to test whether it's in poi
            String lastAdmin = getLastAdmin(hasImplicitCountry, tagList);
            // The admin and the first word are joined with no separator: admin "X" and unknown "Y
            // Z" give the query "XY".
            String contactedAdmin = lastAdmin + unknownTerm;
            boolean isPOI = isExactPOI(contactedAdmin, taggingContext);
            if (!isPOI) {
                continue;
            }

            //rebuild tagging candidate
            List<Tag> newTagList = getNewTagList(tagList, unknownTerm, lastAdmin, hasImplicitCountry, taggingContext);
            cleanupImplicitCountry(newTagList);

            //create the new tagging candidate with a boosted score
            TaggingCandidate newTaggingCandidate = new TaggingCandidate(newTagList, taggingCandidate.getScore() + DETECT_BOOST_SCORE);
            newTaggingCandidates.add(newTaggingCandidate);
        }

        // Appended after the loop because adding inside the for-each would break its iteration.
        taggingCandidates.addAll(newTaggingCandidates);
        return false;
    }

    /**
     * Copies the tags before the last admin, keeps the implicit-country tag as the same object,
     * and ends with UNKNOWN(admin plus the whole last tag name). For example, [A, B, ADMIN, U]
     * gives [A, B, UNKNOWN(ADMIN+U)], and [A, ADMIN, IMPLICIT_COUNTRY, U] gives [A,
     * IMPLICIT_COUNTRY, UNKNOWN(ADMIN+U)].
     */
    private List<Tag> getNewTagList(List<Tag> tagList, String unknownTerm, String lastAdmin, boolean hasImplicitCountry, QueryIdentifierContext taggingContext)
    {
        List<Tag> newTagList = new ArrayList<Tag>();
        int lastIndext = hasImplicitCountry ? tagList.size() - 3 : tagList.size() - 2;
        for(int i = 0; i < lastIndext; i++) {
            newTagList.add(new Tag(tagList.get(i)));
        }

        if (hasImplicitCountry) {
            newTagList.add(tagList.get(tagList.size() - 2));
        }

        newTagList.add(new Tag(Tag.TagType.UNKNOWN, lastAdmin + tagList.get(tagList.size() -1).getName(), 0d));

        return newTagList;
    }

    /**
     * Expects the layout [..., admin, IMPLICIT_COUNTRY, unknown] with an implicit country and
     * [..., admin, unknown] without one.
     */
    private String getLastAdmin(boolean hasImplicitCountry, List<Tag> tagList)
    {
        if(hasImplicitCountry) {
            return tagList.get(tagList.size() - 3).getName();
        } else {
            return tagList.get(tagList.size() - 2).getName();
        }
    }

   /**
    * Returns the text before the first space, so "ab cd" gives "ab". Text without a space is
    * returned whole, and a leading space gives an empty string.
    */
   private String getUnknownTerm(String unknownTerm)
    {
        for (String delimiter : SEPERATORS) {
            if (unknownTerm.indexOf(delimiter) != -1) {
                return StringUtils.substring(unknownTerm, 0 , unknownTerm.indexOf(delimiter));
            }
        }

        return unknownTerm;
    }

    private boolean containsImplicitCountry(List<Tag> tagList)
    {
        for (Tag tag: tagList) {
            if (tag.getType() == Tag.TagType.IMPLICIT_COUNTRY) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the exact-match query on the POI index has any hit; an IOException is printed and
     * treated as no hit.
     */
    private boolean isExactPOI(String unknownTerm, QueryIdentifierContext taggingContext)
    {
        try {
            Query exactQuery = SchemaPlaceQueryBuilder.getInstance().getExactMatchQuery(Arrays.asList(unknownTerm), CollectionUtils.EMPTY_COLLECTION);
            if (!SearcherFactory.getPoiSearcher().hasHit(exactQuery)) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
