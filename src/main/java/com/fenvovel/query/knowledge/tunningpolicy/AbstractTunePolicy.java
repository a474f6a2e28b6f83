/*
 * Shared base for tagging-candidate tune policies, holding score offsets and delimiter lists for
 * subclasses, plus helpers that read or repair a candidate's tag list. meetDuplicateCity reads the
 * city and sub-city from fixed positions at the end of the tag list and compares their
 * standardized bodies in the China region cache. cleanupImplicitCountry and updateAdminCenters are
 * applied after a subclass rebuilds a tag list, so a list with no admin role loses its
 * implicit-country tags and its admin centers.
 */
package com.fenvovel.query.knowledge.tunningpolicy;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.commons.util.LanguageCode;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public abstract class AbstractTunePolicy implements ITunePolicy
{
    /**
     * Score offsets that subclasses add to or subtract from candidate scores; the POI and landmark
     * policies use BOOST_DELIMITER_SCORE_2 as their boost.
     */
    static final double CN_PENALIZE_SCORE = 0.05d;
    static final double BOOST_DELIMITER_SCORE_1 = 0.05d;
    static final double BOOST_DELIMITER_SCORE_2 = 0.1d;

    static final double PENALIZE_INCORRECT_ADMINSUFFIX = 0.05d;
    static final double PENALIZE_RESPECT_USERINPUT = 0.05d;
    static final double PENALIZE_CATEGORY_ADMINSUFFIX = 0.1d;

    static final List<String> DELIMITERS = Arrays.asList(",");
    static final List<String> DELIMITERS_CN = Arrays.asList(",", " ");

    @Override
    public abstract boolean tune(List<TaggingCandidate> taggingCandidates, QueryIdentifierContext taggingContext) throws IOException;

    /**
     * Positions are counted from the end of the tag list. Without an implicit country at size-2,
     * [A, B, C] gives city B and sub-city A, and lists shorter than 3 return false. With one, [A,
     * B, C, IMPLICIT_COUNTRY, D] shifts both one place left, giving city C and sub-city B, and
     * lists shorter than 4 return false.
     */
    protected boolean meetDuplicateCity(TaggingCandidate taggingCandidate, QueryIdentifierContext taggingContext)
    {
        int lastIndex = 0;
        // The implicit-country check applies only to lists longer than two tags, so a two-tag list
        // never shifts.
        if (taggingCandidate.getTagList().size() > 2 && taggingCandidate.getTagList().get(taggingCandidate.getTagList().size() - 2).getType() == Tag.TagType.IMPLICIT_COUNTRY) {
            lastIndex += 1;
        }

        int size = taggingCandidate.getTagList().size();
        String city = "";
        String subCity = "";
        if (lastIndex != 0) {
            if (size < 4) {
                return false;
            } else {
                city = taggingCandidate.getTagList().get(size - 3).getName();
                subCity = taggingCandidate.getTagList().get(size - 4).getName();
            }
        } else {
            if (size < 3) {
                return false;
            } else {
                city = taggingCandidate.getTagList().get(size - 2).getName();
                subCity = taggingCandidate.getTagList().get(size - 3).getName();
            }
        }

        //check if city and subcity are identical, only China is supported
        RegionStdCache regionCache = StdCacheManager.getRegionCache(ACCountry.CHINA, ACLanguage.parse(LanguageCode.getISO6392BLanguageCode(taggingContext.getRequestLanguage())));
        // Names are standardized through the region cache before comparing, and the bodies are
        // compared case-insensitively.
        Admin subCityAdmin = regionCache.getStdAdmin(subCity);
        Admin cityAdmin = regionCache.getStdAdmin(city);
        if (subCityAdmin.getBody().equalsIgnoreCase(cityAdmin.getBody())) {
            return true;
        }
        return false;
    }

    /**
     * Clears admin centers only when the tag list has no admin-role tag. An empty tag list or a
     * null tagging status leaves the candidate unchanged.
     */
    protected void updateAdminCenters(TaggingCandidate taggingCandidate)
    {
        if (CollectionUtils.isEmpty(taggingCandidate.getTagList())) {
            return;
        }
        if (AdminCandidateGenerateHelper.adminRoleCount(taggingCandidate.getTagList()) == 0) {
            if (taggingCandidate.getTaggingStatus() != null) {
                taggingCandidate.getTaggingStatus().setAdminCenters(null);
            }
        }
    }

    /**
     * Removes every IMPLICIT_COUNTRY tag in place, but only from a non-empty list with no
     * admin-role tag. The list's iterator must support remove, so a fixed-size list such as one
     * from Arrays.asList would throw.
     */
    protected void cleanupImplicitCountry(List<Tag> tagList)
    {
        if (CollectionUtils.isEmpty(tagList)) {
            return;
        }

        if (AdminCandidateGenerateHelper.adminRoleCount(tagList) != 0) {
            return;
        }

        Iterator<Tag> tagIterator = tagList.iterator();
        while (tagIterator.hasNext()) {
            if (tagIterator.next().getType() == Tag.TagType.IMPLICIT_COUNTRY) {
                tagIterator.remove();
            }
        }
    }
}
