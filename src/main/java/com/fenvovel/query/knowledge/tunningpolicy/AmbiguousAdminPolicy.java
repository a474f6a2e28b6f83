/*
 * Turns an admin name that configuration marks as ambiguous into an UNKNOWN tag in the top
 * candidate, for Chinese and English requests. For Chinese, the suspect admin is read from the end
 * of the tag list, one place earlier when an implicit-country tag is present. For English it is
 * the first tag. KnowledgeConfigHelper decides ambiguity using the request country's ISO3 code and
 * the ISO 639-2/B language code. If the name is ambiguous, a copy with that tag turned UNKNOWN and
 * moved is inserted at index 0, scored 0.1 higher. Chinese moves it to the end, other languages to
 * the start.
 */
package com.fenvovel.query.knowledge.tunningpolicy;

import com.fenvovel.query.knowledge.KnowledgeConfigHelper;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.commons.util.LanguageCode;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;

public class AmbiguousAdminPolicy extends AbstractTunePolicy {

    @Override
    public boolean tune(List<TaggingCandidate> taggingCandidates, QueryIdentifierContext identifierContext) throws IOException {
        if (CollectionUtils.isEmpty(taggingCandidates)) {
            return false;
        }

        List<Tag> candidateTagList = taggingCandidates.get(0).getTagList();

        if (candidateTagList.size() < 3) { // three is minimum size.
            return false;
        }

        TaggingCandidate firstCandidate = taggingCandidates.get(0);

        // Bail out when the end that would receive the new UNKNOWN tag is already UNKNOWN: the
        // last tag for Chinese, the first for English. Other languages skip this check.
        if (Locale.CHINESE.getLanguage().equalsIgnoreCase(identifierContext.getRequestLanguage())) {
            Tag lastTag = candidateTagList.get(candidateTagList.size() - 1);
            if (Tag.TagType.UNKNOWN == lastTag.getType()) {
                return false;
            }
        } else if (Locale.ENGLISH.getLanguage().equalsIgnoreCase(identifierContext.getRequestLanguage())) {
            Tag firstTag = candidateTagList.get(0);
            if (Tag.TagType.UNKNOWN == firstTag.getType()) {
                return false;
            }
        }

        // the query may also contain an implicit country
        boolean existImplicitCountry = false;
        for (Tag tag : candidateTagList) {
            if (tag.getType() == Tag.TagType.IMPLICIT_COUNTRY) {
                existImplicitCountry = true;
                break;
            }
        }

        // Chinese: the ambiguous admin is the last admin; English: the first tag
        String adminCandidate = "";
        // For languages other than Chinese and English, adminCandidate stays empty and adminIndex
        // below stays 0.
        if (Locale.CHINESE.getLanguage().equalsIgnoreCase(identifierContext.getRequestLanguage())) {
            if (existImplicitCountry) {
                adminCandidate = candidateTagList.get(candidateTagList.size() - 2).getName();
            } else {
                adminCandidate = candidateTagList.get(candidateTagList.size() - 1).getName();
            }
        } else if (Locale.ENGLISH.getLanguage().equalsIgnoreCase(identifierContext.getRequestLanguage())) {
            adminCandidate = candidateTagList.get(0).getName();
        }

        boolean isAmbiguousAdmin = false;

        // A null request country short-circuits the test, so no tag is rewritten without a
        // country.
        if (identifierContext.getRequestCountry() != null && KnowledgeConfigHelper
                .isAmbiguousAdmin(identifierContext.getRequestCountry().getIso3Name(),
                        LanguageCode.getISO6392BLanguageCode(identifierContext.getRequestLanguage()),
                        adminCandidate)) {
            isAmbiguousAdmin = true;
        }

        if (!isAmbiguousAdmin) {
            return false;
        }

        // Mirrors the index used to pick adminCandidate above. The two must stay in step, or the
        // name looked up and the tag rewritten would differ.
        int adminIndex = 0;
        if (Locale.CHINESE.getLanguage().equalsIgnoreCase(identifierContext.getRequestLanguage())) {
            if (existImplicitCountry) {
                adminIndex = candidateTagList.size() - 2;
            } else {
                adminIndex = candidateTagList.size() - 1;
            }
        } else if (Locale.ENGLISH.getLanguage().equalsIgnoreCase(identifierContext.getRequestLanguage())) {
            adminIndex = 0;
        }

        List<Tag> newTagList = new LinkedList<>();
        Tag unknown = null;
        // Copies every tag except the one at adminIndex, which becomes a fresh UNKNOWN tag with
        // the same name. Example (Chinese, no implicit country): [PROVINCE P, CITY C, DISTRICT D]
        // with D ambiguous collects [P, C] plus an unknown D.
        for (int i = 0; i < firstCandidate.getTagList().size(); i++) {
            if (adminIndex == i) { // the admin to unknown.
                unknown = new Tag(Tag.TagType.UNKNOWN, firstCandidate.getTagList().get(i).getName(), 0);
            } else {
                newTagList.add(firstCandidate.getTagList().get(i));
            }
        }

        // Chinese appends the UNKNOWN at the end, so with an implicit country it now comes after
        // that tag. Every other language puts it first, giving [UNKNOWN D, ...] for English.
        if (Locale.CHINESE.getLanguage().equalsIgnoreCase(identifierContext.getRequestLanguage())) {
            newTagList.add(unknown);
        } else {
            newTagList.add(0, unknown);
        }

        cleanupImplicitCountry(newTagList);

        TaggingCandidate newTaggingCandidate = new TaggingCandidate(newTagList);
        // Scored 0.1 above the original, so the rewritten reading leads by score as well as by
        // position.
        newTaggingCandidate.setScore(firstCandidate.getScore() + 0.1);
        newTaggingCandidate.setTaggingStatus(firstCandidate.getTaggingStatus());

        updateAdminCenters(newTaggingCandidate);

        taggingCandidates.add(0, newTaggingCandidate);

        return true;
    }
}
