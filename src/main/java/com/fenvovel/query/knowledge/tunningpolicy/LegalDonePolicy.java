/*
 * Raises the scores of candidates whose unknown text is a door number for the request country,
 * picking the boost from where LOCALITY or CITY sits beside UNKNOWN in the candidate's tag-type
 * pattern. tune first checks that the leading candidate has an unknown tag, then walks every
 * candidate, builds its pattern with getCandidatePattern and tests the pattern's start and end.
 * Scores are changed in place; the list is never reordered or resized.
 */
package com.fenvovel.query.knowledge.tunningpolicy;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.address.street.StreetTypeIdentifier;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Boosts legal-dong (locality) and admin-dong (city) candidates whose unknown text is a door number,
 * legal-dong patterns getting the larger boost.
 */
public class LegalDonePolicy extends AbstractTunePolicy {
    /**
     * A pattern such as "CITY LOCALITY UNKNOWN" matches this suffix.
     */
    private static final String LEGAL_DONG_PATTERN_SUFFIX = "LOCALITY UNKNOWN";

    private static final String ADMIN_DONG_PATTERN_SUFFIX = "CITY UNKNOWN";

    private static final String LEGAL_DONG_PATTERN_PREFIX = "UNKNOWN LOCALITY";

    private static final String ADMIN_DONG_PATTERN_PREFIX = "UNKNOWN CITY";

    /**
     * Three times the admin-dong boost, so on equal scores a locality match outranks a city match.
     */
    private static final double BOOST_LEGAL_DONG_SCORE = 0.15;

    private static final double BOOST_ADMIN_DONG_SCORE = 0.05;

    @Override
    public boolean tune(List<TaggingCandidate> candidateList, QueryIdentifierContext context) {
        if (CollectionUtils.isEmpty(candidateList)) {
            return false;
        }
        // Only the first candidate decides whether any work is done; if it has no unknown tag,
        // later candidates are not boosted even when they have one.
        if (AdminCandidateGenerateHelper.noUnknown(candidateList.get(0).getTagList())) {
            return false;
        }

        for (TaggingCandidate candidate : candidateList) {
            String unmatchedText = AdminCandidateGenerateHelper.getUnknownSearchTerm(candidate.getTagList());

            // Unknown text that is not a door number leaves the score unchanged.
            if (StreetTypeIdentifier.isDoorNumber(context.getRequestCountry(), unmatchedText)) {
                String candidatePattern = getCandidatePattern(candidate);
                // The legal-dong test runs first, so a pattern like "UNKNOWN LOCALITY CITY
                // UNKNOWN", which fits both, gets only the 0.15 boost.
                if (StringUtils.endsWithIgnoreCase(candidatePattern, LEGAL_DONG_PATTERN_SUFFIX) || StringUtils
                        .startsWithIgnoreCase(candidatePattern, LEGAL_DONG_PATTERN_PREFIX)) {
                    candidate.setScore(candidate.getScore() + BOOST_LEGAL_DONG_SCORE);
                } else if (StringUtils.endsWithIgnoreCase(candidatePattern, ADMIN_DONG_PATTERN_SUFFIX) || StringUtils
                        .startsWithIgnoreCase(candidatePattern, ADMIN_DONG_PATTERN_PREFIX)) {
                    candidate.setScore(candidate.getScore() + BOOST_ADMIN_DONG_SCORE);
                }
            }

        }
        // Returns false on every path, including after boosting.
        return false;
    }


    /**
     * Joins the type names of tags whose isCountryTag is false with single spaces and trims the
     * trailing one, e.g. LOCALITY, UNKNOWN and a country tag give "LOCALITY UNKNOWN".
     */
    private String getCandidatePattern(TaggingCandidate root) {
        StringBuffer pattern = new StringBuffer();
        for (Tag tag : root.getTagList()) {
            if (!tag.isCountryTag()) {
                pattern = pattern.append(tag.getType().name()).append(" ");
            }
        }
        return pattern.toString().trim();
    }

}
