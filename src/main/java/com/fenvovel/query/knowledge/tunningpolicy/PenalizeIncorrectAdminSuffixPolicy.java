/*
 * Adjusts candidate scores for Chinese-language requests when the config switch is on and the
 * first candidate has two or more tags. Every candidate must hold exactly one meaningful tag, a
 * city, top city or locality, or the method stops. Each such tag's name is looked up in the China
 * region cache. A city whose standard suffix is a locality suffix and not a city suffix loses
 * 0.05, and so does a locality whose suffix is a city suffix and not a locality suffix. A tag name
 * equal to an official name in the candidate's detail documents gains 0.05, and the last candidate
 * with such a match is then favoured by taking 0.05 from every other candidate.
 */
package com.fenvovel.query.knowledge.tunningpolicy;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.address.datatype.rich.RichCity;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.query.knowledge.KnowledgeConfig;
import com.fenvovel.query.knowledge.KnowledgeConfigHelper;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.commons.util.LanguageCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;

public class PenalizeIncorrectAdminSuffixPolicy extends AbstractTunePolicy {

    @Override
    public boolean tune(List<TaggingCandidate> candidateList, QueryIdentifierContext context) throws IOException {
        // All four conditions must hold; the request language is compared, ignoring case, with the
        // language code of Locale.CHINESE.
        if (KnowledgeConfig.needPenalizeIncorrectAdminSuffix() && Locale.CHINESE.getLanguage().equalsIgnoreCase(context.getRequestLanguage()) && !CollectionUtils.isEmpty(candidateList) && candidateList.get(0).getTagList().size() >= 2) {
            String cityName = "";
            String localityName = "";
            int maxMatchCandidateId = -1;
            // The cache is opened for China in the request language, converted to its ISO 639-2/B
            // code.
            RegionStdCache admincache = StdCacheManager
                    .getRegionCache(ACCountry.CHINA, ACLanguage.parse(LanguageCode.getISO6392BLanguageCode(context.getRequestLanguage())));

            for (int i = 0; i < candidateList.size(); i++) {
                TaggingCandidate candidate = candidateList.get(i);
                // A null detail map only skips the official-name checks below; the suffix checks
                // still run.
                Map<?, Document> detailDocument = candidate.getTaggingStatus().getDetailInfoMap();
                // Returning here keeps the score changes already made to earlier candidates and
                // skips the final penalty pass.
                if (!isValidRole(candidate)) {
                    return false;
                }

                for (int j = 0; j < candidate.getTagList().size(); j++) {
                    Tag tag = candidate.getTagList().get(j);
                    // isValidRole leaves one meaningful tag, so each candidate gets at most one
                    // suffix check and one name bonus.
                    if (tag.getType() == Tag.TagType.CITY || tag.getType() == Tag.TagType.TOPCITY) {
                        cityName = tag.getName();
                        Admin admin = admincache.getStdAdmin(cityName);
                        // A city is penalised when its suffix is known as a locality suffix and
                        // not as a city suffix.
                        if (StringUtils.isNotEmpty(admin.getSuffixName()) && KnowledgeConfigHelper.isLocalitySuffix(ACCountry.CHINA, admin.getSuffixName()) && !KnowledgeConfigHelper
                                .isCitySuffix(ACCountry.CHINA, admin.getSuffixName())) {
                            candidate.setScore(candidate.getScore() - 0.05);
                        }
                        if (detailDocument != null) {
                            // The labelled break stops at the first matching official name, so the
                            // bonus is added at most once per tag.
                            cityDocs:
                            for (Document doc : detailDocument.values()) {
                                RichCity richCity = Doc2RichAddressHelper.getCity(doc);
                                if (richCity != null) {
                                    List<RichName> names = richCity.getOfficialNames();
                                    if (CollectionUtils.isNotEmpty(names)) {
                                        for (RichName name : names) {
                                            if (cityName.equalsIgnoreCase(name.getName())) {
                                                candidate.setScore(candidate.getScore() + 0.05);
                                                // Ends as the index of the last candidate with a
                                                // name match, not the one with the highest score.
                                                maxMatchCandidateId = i;
                                                break cityDocs;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (tag.getType() == Tag.TagType.LOCALITY) {
                        localityName = tag.getName();
                        Admin admin = admincache.getStdAdmin(localityName);
                        // The mirror of the city rule: a locality is penalised when its suffix is
                        // known as a city suffix and not as a locality suffix.
                        if (StringUtils.isNotEmpty(admin.getSuffixName()) && !KnowledgeConfigHelper.isLocalitySuffix(ACCountry.CHINA, admin.getSuffixName()) && KnowledgeConfigHelper
                                .isCitySuffix(ACCountry.CHINA, admin.getSuffixName())) {
                            candidate.setScore(candidate.getScore() - 0.05);
                        }
                        if (detailDocument != null) {
                            localityDocs:
                            for (Document doc : detailDocument.values()) {
                                RichField richValue = Doc2RichAddressHelper.getLocality(doc);
                                if (richValue != null) {
                                    List<RichName> names = richValue.getOfficialNames();
                                    if (CollectionUtils.isNotEmpty(names)) {
                                        for (RichName name : names) {
                                            if (localityName.equalsIgnoreCase(name.getName())) {
                                                maxMatchCandidateId = i;
                                                candidate.setScore(candidate.getScore() + 0.05);
                                                break localityDocs;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Candidates scored 0.8, 0.7 and 0.6, with only the second matching and no suffix
            // penalty, end at 0.75, 0.75 and 0.55.
            if (maxMatchCandidateId != -1) {
                for (int i = 0; i < candidateList.size(); i++) {
                    if (i != maxMatchCandidateId) {
                        candidateList.get(i).setScore(candidateList.get(i).getScore() - 0.05);
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when exactly one tag other than UNKNOWN, IMPLICIT_COUNTRY and COUNTRY remains and
     * it is a locality, city or top city; zero or several such tags give false.
     */
    private static boolean isValidRole(TaggingCandidate candidate) {
        List<Tag> validTagList = new ArrayList<>();
        for (int i = 0; i < candidate.getTagList().size(); i++) {
            Tag tag = candidate.getTagList().get(i);
            if (tag.getType() != Tag.TagType.UNKNOWN && tag.getType() != Tag.TagType.IMPLICIT_COUNTRY && tag.getType() != Tag.TagType.COUNTRY) {
                validTagList.add(tag);
            }
        }
        if (CollectionUtils.isEmpty(validTagList) || validTagList.size() > 1) {
            return false;
        }
        if (validTagList.get(0).getType() != Tag.TagType.LOCALITY && validTagList.get(0).getType() != Tag.TagType.CITY && validTagList.get(0).getType() != Tag.TagType.TOPCITY) {
            return false;
        }
        return true;
    }
}
