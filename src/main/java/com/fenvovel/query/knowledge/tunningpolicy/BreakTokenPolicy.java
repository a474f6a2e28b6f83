/*
 * Moves text across a tag boundary in the top candidate to build an alternative reading, with one
 * path for Thai requests and one for Chinese. In the Chinese path, the admin before a trailing
 * UNKNOWN may end in its standard suffix. If the name analyzer reads that suffix plus the UNKNOWN
 * text as one longer token, the suffix is cut from the admin and prefixed to the UNKNOWN. In the
 * Thai path, a leading UNKNOWN that runs straight into the next tag in the raw query is merged
 * with it. Each path inserts at index 0 with a 0.1 boost and returns true only then.
 */
package com.fenvovel.query.knowledge.tunningpolicy;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.address.multifield.SearchTerm;
import com.fenvovel.query.knowledge.address.multifield.Token;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.commons.language.LanguageConverter;
import com.fenvovel.search.commons.util.LanguageCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class BreakTokenPolicy extends AbstractTunePolicy {

    /**
     * Score step used by both the Thai and the Chinese paths.
     */
    private static final double BOOST_BROKE_THALAND_TOKEN = 0.1;

    @Override
    public boolean tune(List<TaggingCandidate> taggingCandidates, QueryIdentifierContext identifierContext) throws IOException {
        // Thai requests are handled entirely by the Thai path, so the Chinese checks below never
        // run for them.
        if ("th".equalsIgnoreCase(identifierContext.getRequestLanguage())) {
            return handleThalandBreakTokenPolicy(taggingCandidates, identifierContext);
        }

        if (CollectionUtils.isEmpty(taggingCandidates) || taggingCandidates.get(0).getTagList().size() < 3 ||
                !Locale.CHINESE.getLanguage().equalsIgnoreCase(identifierContext.getRequestLanguage())) {
            return false;
        }

        TaggingCandidate candidate = taggingCandidates.get(0);
        Tag tag = candidate.getTagList().get(candidate.getTagList().size() - 1);

        if (tag.getType() != Tag.TagType.UNKNOWN) {
            return false;
        }

        boolean isExistImplicitCountry = false;

        for (Tag t : candidate.getTagList()) {
            if (t.getType() == Tag.TagType.IMPLICIT_COUNTRY) {
                isExistImplicitCountry = true;
            }
        }

        if (isExistImplicitCountry && candidate.getTagList().size() == 2) {
            return false;
        }

        // The admin is the tag before the trailing UNKNOWN, or one earlier when an
        // implicit-country tag is assumed to sit between them.
        int adminIndex = -1;

        if (isExistImplicitCountry) {
            adminIndex = candidate.getTagList().size() - 3;
        } else {
            adminIndex = candidate.getTagList().size() - 2;
        }

        // Looks up the admin tag's name in the standard region cache for the request country,
        // using its ISO 639-2/B language.
        Admin admin = StdCacheManager.getRegionCache(identifierContext.getRequestCountry(),
                ACLanguage.parse(LanguageCode.getISO6392BLanguageCode(identifierContext.getRequestLanguage()))).getStdAdmin(candidate.getTagList().get(adminIndex).getName());

        // Standardized suffix of the admin. When it is empty nothing is broken and the method
        // returns false.
        String suffix = admin.getSuffixName();

        if (!StringUtils.isEmpty(suffix) && isValidCandidateBroken(suffix, tag.getName(), identifierContext)) {
            // Replaces the suffix with the same number of characters taken from the end of the
            // admin's original name, so the text cut from the tag matches its written form.
            suffix = admin.getOriginalName().substring(admin.getOriginalName().length() - suffix.length());

            List<Tag> newTagList = new LinkedList<>();
            List<SearchTerm> newSearchTermList = new ArrayList<>();

            // count is the number of tags up to and including the admin, so index count-1 is the
            // admin. Example: four tags with an implicit country give count 2 and admin index 1.
            // Search terms are read at the same indexes, which assumes they line up with the tags.
            int count = 0;
            if (isExistImplicitCountry) {
                count = candidate.getTagList().size() - 2;
            } else {
                count = candidate.getTagList().size() - 1;
            }

            for (int i = 0; i < count; i++) {
                // A candidate without search terms cannot be rebuilt, so nothing is inserted.
                if (CollectionUtils.isEmpty(candidate.getSearchTermList())) {
                    return false;
                }

                SearchTerm newSearchTerm;
                SearchTerm originalSearchTerm = candidate.getSearchTermList().get(i);
                newSearchTerm = new SearchTerm(originalSearchTerm);
                if (i == count - 1) {
                    // move the admin suffix from the admin tag to the following unknown tag
                    Tag tagCopy = new Tag(candidate.getTagList().get(i));
                    // Works on a copy so the original candidate's tag keeps its name. The cut is
                    // made at the last occurrence of the suffix; if the name lacks it, nothing is
                    // inserted. Example: admin "AB" with suffix "B" becomes "A".
                    if (tagCopy.getName().lastIndexOf(suffix) == -1) {
                        return false;
                    }
                    String newTagName = tagCopy.getName().substring(0, tagCopy.getName().lastIndexOf(suffix));
                    tagCopy.setName(newTagName);
                    newTagList.add(tagCopy);
                    newSearchTerm.setTerm(newTagName);

                    // For punctuation
                    String suffixPunctuation;
                    // The shortened term's suffix punctuation is rebuilt from its new last
                    // character. It is empty when that character is not punctuation.
                    if (StringHelper.isPunctuation(newTagName.charAt(newTagName.length() - 1))) {
                        suffixPunctuation = String.valueOf(newTagName.charAt(newTagName.length() - 1));
                    } else {
                        suffixPunctuation = "";
                    }
                    newSearchTerm.setSuffixPunctuation(suffixPunctuation);
                    newSearchTermList.add(newSearchTerm);
                } else {
                    newTagList.add(candidate.getTagList().get(i));
                    newSearchTermList.add(newSearchTerm);
                }
            }

            // The implicit-country tag, assumed second from last, is kept ahead of the rebuilt
            // UNKNOWN.
            if (isExistImplicitCountry) {
                newTagList.add(candidate.getTagList().get(candidate.getTagList().size() - 2));
            }

            // The suffix is prefixed to the UNKNOWN text with no separator; with the example above
            // and unknown "CD" the tag becomes "BCD". The last search term is reused unchanged.
            newTagList.add(new Tag(Tag.TagType.UNKNOWN, suffix + candidate.getTagList().get(candidate.getTagList().size() - 1).getName(), 0));
            newSearchTermList.add(candidate.getSearchTermList().get(candidate.getSearchTermList().size() - 1));

            cleanupImplicitCountry(newTagList);

            TaggingCandidate newTaggingCandidate = new TaggingCandidate(newTagList);
            newTaggingCandidate.setSearchTermList(newSearchTermList);
            newTaggingCandidate.setScore(candidate.getScore() + BOOST_BROKE_THALAND_TOKEN);
            newTaggingCandidate.setTaggingStatus(candidate.getTaggingStatus());
            updateAdminCenters(newTaggingCandidate);
            taggingCandidates.add(0, newTaggingCandidate);

            // The original is lowered by the same step only when its score is at least 0.1, so
            // this path never pushes it below zero. When this applies, the gap between the two
            // candidates becomes 0.2.
            if (candidate.getScore() >= BOOST_BROKE_THALAND_TOKEN) {
                candidate.setScore(candidate.getScore() - BOOST_BROKE_THALAND_TOKEN);
            }

            return true;
        }

        return false;
    }

    /**
     * Returns true only when a new candidate was inserted.
     */
    private boolean handleThalandBreakTokenPolicy(List<TaggingCandidate> taggingCandidates, QueryIdentifierContext identifierContext) {
        if (!isValid(taggingCandidates, identifierContext)) {
            return false;
        }

        TaggingCandidate firstCandidate = taggingCandidates.get(0);
        if (isBreakThalandToken(firstCandidate, identifierContext)) {
            List<Tag> newTagList = new LinkedList<>();

            // Joins the whole first tag name and the second tag name directly, with no separator.
            // Example: "p q" and "r" give "p qr". Tags from index 2 on are then copied after it
            // unchanged.
            String newTokenName = firstCandidate.getTagList().get(0).getName() + firstCandidate.getTagList().get(1).getName();

            Tag newTag = new Tag(Tag.TagType.UNKNOWN, newTokenName, 0);
            newTagList.add(newTag);
            if (firstCandidate.getTagList().size() > 2) {
                for (int i = 2; i < firstCandidate.getTagList().size(); i++) {
                    newTagList.add(firstCandidate.getTagList().get(i));
                }
            }

            cleanupImplicitCountry(newTagList);

            TaggingCandidate newTaggingCandidate = new TaggingCandidate(newTagList);
            // Unlike the Chinese path, no search term list is set on the new candidate and the
            // original's score is not lowered.
            newTaggingCandidate.setScore(firstCandidate.getScore() + BOOST_BROKE_THALAND_TOKEN);
            newTaggingCandidate.setTaggingStatus(firstCandidate.getTaggingStatus());

            updateAdminCenters(newTaggingCandidate);

            taggingCandidates.add(0, newTaggingCandidate);
            return true;
        }

        return false;
    }

    /**
     * Splits the first tag on whitespace and checks whether its last token is immediately followed
     * by the second tag in the raw query. Example: with first "p q" and second "r", this is true
     * only if the query contains "qr".
     */
    private boolean isBreakThalandToken(TaggingCandidate taggingCandidate, QueryIdentifierContext identifierContext) {
        String firstTermName = taggingCandidate.getTagList().get(0).getName();
        String secondTermName = taggingCandidate.getTagList().get(1).getName();

        String[] tokens = StringUtils.split(firstTermName);

        // the last token of the first term is directly followed by the second term in the query
        return identifierContext.getQuery().indexOf(tokens[tokens.length - 1] + secondTermName) != -1;
    }

    /**
     * All three must hold: the list is non-empty, AdminCandidateGenerateHelper counts at least one
     * admin role in the top candidate's tags, and the first tag is UNKNOWN.
     */
    private boolean isValid(List<TaggingCandidate> taggingCandidates, QueryIdentifierContext identifierContext) {
        return CollectionUtils.isNotEmpty(taggingCandidates) &&
                AdminCandidateGenerateHelper.adminRoleCount(taggingCandidates.get(0).getTagList()) > 0 &&
                Tag.TagType.UNKNOWN == taggingCandidates.get(0).getTagList().get(0).getType();

    }

    /**
     * Tokenizes the suffix followed by the UNKNOWN text with the Chinese name analyzer. The break
     * is accepted only when the first token is longer than the suffix, meaning the analyzer joined
     * the suffix with the following text. For Chinese requests in the TW region the text is first
     * converted to traditional Chinese. An IOException counts as rejection.
     */
    private static boolean isValidCandidateBroken(String adminName, String newTokenName, QueryIdentifierContext identifierContext) {
        String text = adminName + newTokenName;
        if (Region.is(Region.TW) && Locale.CHINESE.getLanguage().equalsIgnoreCase(identifierContext.getRequestLanguage())) {
            text = LanguageConverter.convertToTraditionalChinese(adminName + newTokenName);
        }
        try {
            List<Token> candidateTokenList = AdminCandidateGenerateHelper.getTokens("fake", text,
                    ChineseEntityAnalyzer.getChineseNameAnalyzer(true, false));
            return CollectionUtils.isNotEmpty(candidateTokenList) && candidateTokenList.get(0).term.length() > adminName.length();
        } catch (IOException e) {
            return false;
        }
    }

}
