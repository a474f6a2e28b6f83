/*
 * Tunes the top tagging candidate when its last tag is UNKNOWN and that text, or the previous
 * tag's text joined to it, is an exact category label in the request language. A new candidate is
 * built: the tag before the unknown one (skipping an IMPLICIT_COUNTRY tag) is concatenated onto
 * the unknown text, and a STATE tag that standardizes to the same China admin body as that tag may
 * take over its type. For weak categories the score shifts by 0.1. The new candidate goes to the
 * front of the list, and the old one may be demoted to 0.1.
 */
package com.fenvovel.query.knowledge.tunningpolicy;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryLabelUnderstander;
import com.fenvovel.query.knowledge.KnowledgeConfigHelper;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.commons.util.LanguageCode;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * If the "unknow" tag (alone or joined with the tag before it) exactly matches a category label,
 * adds a new top candidate where the tag before it is merged into the "unknow" tag.
 */
public class UnknowIsCategoryPolicy extends AbstractTunePolicy {
    @Override
    public boolean tune(List<TaggingCandidate> tcl, QueryIdentifierContext context) throws IOException {
        // An empty or null list yields false before index 0 is read.
        if (CollectionUtils.isEmpty(tcl)) {
            return false;
        }
        TaggingCandidate tc = tcl.get(0);

        // Only the top candidate is examined, and its tag list must be non-empty, since the last
        // index is read with no size check.
        if (Tag.TagType.UNKNOWN == tc.getTagList().get(tc.getTagList().size() - 1).getType()) {
            CategoryLabelUnderstander categoryLabelUnderstander = new CategoryLabelUnderstander();
            String unKnowTag = tc.getTagList().get(tc.getTagList().size() - 1).getName();

            // trimToEmpty turns a null language code into an empty string, which is still passed
            // as the single lookup language.
            String requestLanguageCode = StringUtils.trimToEmpty(
                    LanguageCode.getISO6392BLanguageCode(context.getRequestLanguage(), context.getRequestCountry().getIso2Name()));

            List<?> categoryList = null;
            boolean exactCategoryMatched = false;

            // The unknown text is tried alone first; only if that finds nothing is the previous
            // tag's name prepended with no separator, so "B" + "c" gives "Bc".
            categoryList = categoryLabelUnderstander.matchExactCategoryLabel(unKnowTag, Arrays.asList(requestLanguageCode));
            if(CollectionUtils.isNotEmpty(categoryList)) {
                exactCategoryMatched = true;
            } else if (tc.getTagList().size()>1 && CollectionUtils.isNotEmpty(categoryLabelUnderstander.matchExactCategoryLabel(
                    tc.getTagList().get(tc.getTagList().size() - 2).getName() + tc.getTagList().get(tc.getTagList().size() - 1).getName(),
                    Arrays.asList(requestLanguageCode)))) {
                exactCategoryMatched = true;
            }
            // A one-tag candidate is rejected here even when its lone tag matched, because there
            // is no earlier tag to merge into.
            if (!exactCategoryMatched || tc.getTagList().size() < 2) {
                return false;
            }

            List<Tag> newTag = new LinkedList<>();
            boolean tcOldImplicitCountry = false;

            // When an IMPLICIT_COUNTRY tag sits just before the unknown tag, the merge target
            // moves one further back, so at least three tags are needed.
            if (tc.getTagList().get(tc.getTagList().size() - 2).getType() == Tag.TagType.IMPLICIT_COUNTRY) {
                if (tc.getTagList().size() < 3) {
                    return false;
                }
                tcOldImplicitCountry = true;
            }

            // The standardization cache is China's whatever the request country is, and it is read
            // in the request language.
            RegionStdCache REGION_CACHE_CHINA = StdCacheManager.getRegionCache(ACCountry.CHINA,
                    ACLanguage.parse(LanguageCode.getISO6392BLanguageCode(context.getRequestLanguage())));


            // Copies every tag before the merge target. For [A(STATE), B, C(UNKNOWN)] the bound is
            // 1, so only A is visited; for [A, B, IMPLICIT_COUNTRY, C] the bound is 2.
            for (int i = 0; i < (tc.getTagList().size() - (tcOldImplicitCountry ? 3 : 2)); i++) {
                // Only the last copied tag, and only when it is a STATE, is compared with the
                // merge target at i + 1.
                if (i == (tc.getTagList().size() - (tcOldImplicitCountry ? 3 : 2)) - 1
                        && tc.getTagList().get((tc.getTagList().size() - (tcOldImplicitCountry ? 3 : 2)) - 1).getType() == Tag.TagType.STATE) {
                        Admin stateAdmin = REGION_CACHE_CHINA.getStdAdmin(tc.getTagList().get( i).getName());
                        Admin sourceAdmin = REGION_CACHE_CHINA.getStdAdmin(tc.getTagList().get( i + 1).getName());
                        // If both names standardize to the same body, ignoring case, the state tag
                        // is kept but retyped to the merge target's type, because the target
                        // itself disappears into the merged text.
                        if (stateAdmin != null && sourceAdmin != null && stateAdmin.getBody()
                                .equalsIgnoreCase(
                                        sourceAdmin.getBody())) {

                            Tag newCity = new Tag(tc.getTagList().get(i));
                            newCity.setType(tc.getTagList().get( i + 1).getType());
                            newTag.add(newCity);
                            continue;
                        }
                }

                newTag.add(tc.getTagList().get( i));
            }

            // The implicit-country tag is added back after the prefix so it still comes before the
            // merged unknown tag.
            if (tcOldImplicitCountry)
                newTag.add(tc.getTagList().get((tc.getTagList().size() - 2)));

            String newCity = tc.getTagList().get((tc.getTagList().size() - (tcOldImplicitCountry ? 3 : 2))).getName()
                    + tc.getTagList().get(tc.getTagList().size() - 1).getName();

            // The merge target's standardized admin decides which way the weak-category score
            // moves below.
            Admin admin = REGION_CACHE_CHINA.getStdAdmin(tc.getTagList().get((tc.getTagList().size() - (tcOldImplicitCountry ? 3 : 2))).getName());
            newTag.add(new Tag(Tag.TagType.UNKNOWN, newCity, 0.0));
            cleanupImplicitCountry(newTag);

            TaggingCandidate tc1 = new TaggingCandidate(newTag);

            // Scores change only for categories KnowledgeConfigHelper marks as weak. A target with
            // a non-empty suffix name puts the new candidate 0.1 below the old score (0.8 becomes
            // 0.7); otherwise it goes 0.1 above (0.8 becomes 0.9).
            if (KnowledgeConfigHelper.isWeakCategory(context.getRequestCountry(), unKnowTag)) {
                if (exactCategoryMatched && admin != null &&  StringUtils.isNotEmpty(admin.getSuffixName()) ) {
                    tc1.setScore(tc.getScore() - 0.1);
                } else {
                    tc1.setScore(tc.getScore() + 0.1);
                }
            }

            tc1.setTaggingStatus(tc.getTaggingStatus());
            updateAdminCenters(tc1);
            // Inserting at index 0 makes the merged candidate the new top and shifts the original
            // to index 1.
            tcl.add(0, tc1);


            // The original, now second, candidate is forced to a score of 0.1 when
            // meetDuplicateCity holds for it.
            if (meetDuplicateCity(tc, context)) {
                tc.setScore(0.1);
            }

            return true;
        } else {
            return false;
        }
    }
}
