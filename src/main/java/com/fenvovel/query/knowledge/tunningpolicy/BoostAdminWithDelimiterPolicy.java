/*
 * Adds score bonuses in place to every candidate in the list, based on punctuation around UNKNOWN
 * tags and delimiters inside admin names. It never adds or removes candidates and always returns
 * false. The two checks are independent, so one candidate can gain 0.05, 0.1 or both for 0.15. The
 * delimiter sets DELIMITERS and DELIMITERS_CN are inherited.
 */
package com.fenvovel.query.knowledge.tunningpolicy;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.address.multifield.SearchTerm;
import com.fenvovel.query.knowledge.delimiter.CollisionDelimiterAdminIdentifer;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class BoostAdminWithDelimiterPolicy extends AbstractTunePolicy {

    @Override
    public boolean tune(List<TaggingCandidate> taggingCandidates, QueryIdentifierContext identifierContext) throws IOException {
        for (TaggingCandidate taggingCandidate : taggingCandidates) {
            if (meetBoostDelimiterCondition1(taggingCandidate, identifierContext)) {
                taggingCandidate.setScore(taggingCandidate.getScore() + 0.05d);
            }
            if (meetBoostDelimiterCondition2(taggingCandidate)) {
                taggingCandidate.setScore(taggingCandidate.getScore() + 0.1);
            }
        }
        return false;
    }


    /**
     * True when an UNKNOWN tag at either end is set off by a delimiter. For a leading UNKNOWN this
     * is the prefix punctuation of the second search term; for a trailing UNKNOWN, the suffix
     * punctuation of the second-to-last search term. Either test needs at least two search terms.
     */
    private static boolean meetBoostDelimiterCondition1(TaggingCandidate candidate, QueryIdentifierContext identifierContext) {
        if (candidate.getTagList().size() == 1) {
            return false;
        }

        if ((candidate.getTagList().get(0).getType() == Tag.TagType.UNKNOWN) &&
                CollectionUtils.size(candidate.getSearchTermList()) >= 2 &&
                isValidDelimiter(candidate.getSearchTermList().get(1).getPrefixPunctuation(), identifierContext)) {
            return true;
        }

        if (candidate.getTagList().get(candidate.getTagList().size() - 1).getType() == Tag.TagType.UNKNOWN &&
                CollectionUtils.size(candidate.getSearchTermList()) >= 2 &&
                isValidDelimiter(candidate.getSearchTermList().get(candidate.getSearchTermList().size() - 2).getSuffixPunctuation(), identifierContext)) {
            return true;
        }

        return false;
    }

    /**
     * True when some tag other than UNKNOWN, IMPLICIT_COUNTRY or COUNTRY contains a general
     * delimiter in its name and CollisionDelimiterAdminIdentifer also accepts that name.
     * Single-tag candidates never qualify.
     */
    private static boolean meetBoostDelimiterCondition2(TaggingCandidate candidate) {
        if (candidate.getTagList().size() == 1) {
            return false;
        }

        for (Tag tag : candidate.getTagList()) {
            if (tag.getType() != Tag.TagType.UNKNOWN &&
                    tag.getType() != Tag.TagType.IMPLICIT_COUNTRY &&
                    tag.getType() != Tag.TagType.COUNTRY && containsSpecailDelimiters(tag.getName()) &&
                    CollisionDelimiterAdminIdentifer.hasCollisionAdminDelimiter(tag.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Requests with language "zh" are checked against DELIMITERS_CN and all others against
     * DELIMITERS. Matching is whole-string set membership.
     */
    private static boolean isValidDelimiter(String delimiter, QueryIdentifierContext identifierContext) {
        if ("zh".equalsIgnoreCase(identifierContext.getRequestLanguage())) {
            return DELIMITERS_CN.contains(delimiter);
        }
        return DELIMITERS.contains(delimiter);
    }

    /**
     * Substring test against DELIMITERS only, whatever the request language.
     */
    private static boolean containsSpecailDelimiters(String tagStr) {
        for (String delimiter : DELIMITERS) {
            if (tagStr.indexOf(delimiter) != -1) {
                return true;
            }
        }

        return false;
    }
}
