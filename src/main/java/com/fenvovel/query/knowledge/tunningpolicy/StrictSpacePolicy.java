/*
 * Rewrites Korean candidates in place so that the text from the last search term that follows a
 * space through the end of the query becomes one unknown term. Candidates with no unknown tag,
 * fewer than two search terms or door-number unknown text are skipped. lookupMergedAdminTerm finds
 * where the merge starts. The rebuilt candidate keeps the earlier search terms and their tags,
 * re-adds an implicit country when the original had one, and gains 0.1 over the old score. When no
 * space is found, the replacement's score is not copied from the original.
 */
package com.fenvovel.query.knowledge.tunningpolicy;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.address.multifield.SearchTerm;
import com.fenvovel.query.knowledge.address.street.StreetTypeIdentifier;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * For Korean queries, merges the search terms after the last space-separated term into one unknown term,
 * e.g. 강남 구역삼동194-8 -> 강남 + 구역삼동194-8.
 * <br/>
 * The candidate is replaced by the merged one; when no term is space-separated, the whole query becomes unknown.
 */
public class StrictSpacePolicy extends AbstractTunePolicy {
    private static final String STR_SPACE = " ";

    /**
     * Added to the original score of a candidate rebuilt around a space.
     */
    private static final double GOOD_CANDIDATE_BOOST_SCORE = 0.1;

    @Override
    public boolean tune(List<TaggingCandidate> candidateList, QueryIdentifierContext context) {
        // The context locale takes precedence; the request language is used only when no locale is
        // set.
        String requestLang =
            context.getLocale() != null ? context.getLocale().getLanguage() : context.getRequestLanguage();
        if (CollectionUtils.isEmpty(candidateList) || !"ko".equalsIgnoreCase(requestLang)) {
            return false;
        }

        for (int i = 0; i < candidateList.size(); i++) {
            TaggingCandidate taggingCandidate = candidateList.get(i);
            List<Tag> tags = taggingCandidate.getTagList();
            if (skipCurrentCandidate(taggingCandidate, context)) {
                continue;
            }
            List<SearchTerm> searchTerms = taggingCandidate.getSearchTermList();

            // Terms A B C D with a space only after B give index 2, so C and D are merged.
            int lastSpaceAdminIndex = lookupMergedAdminTerm(searchTerms);
            TaggingCandidate suggestedCandidate = null;
            // last term already follows a space, nothing to merge
            if (lastSpaceAdminIndex == searchTerms.size() - 1) {
                continue;
            } else {
                // no space-separated term: put the whole query as unknown
                if (lastSpaceAdminIndex == -1) {
                    suggestedCandidate = new TaggingCandidate(
                        Arrays.asList(
                            new Tag(Tag.TagType.UNKNOWN, context.getQuery(), 0.0)
                        ),
                        Arrays.asList(
                            new SearchTerm(context.getQuery(), 0, -1, 0,
                                context.getQuery().length())
                        ),
                        taggingCandidate.getTaggingStatus()
                    );
                } else {
                    // The text runs from that term's start to the end of the query string, while
                    // the offsets span from that term's start to the last term's end.
                    SearchTerm searchTerm =
                        new SearchTerm(context.getQuery().substring(searchTerms.get(lastSpaceAdminIndex).getStart()),
                            -1, 1,
                            searchTerms.get(lastSpaceAdminIndex).getStart(),
                            searchTerms.get(searchTerms.size() - 1).getEnd());

                    List<SearchTerm> searchTermList = new ArrayList<>();
                    // Keeps the search terms before the merge point unchanged.
                    for (int j = 0; j < lastSpaceAdminIndex; j++) {
                        searchTermList.add(searchTerms.get(j));
                    }
                    searchTermList.add(searchTerm);

                    List<Tag> finalTags = new ArrayList<>();
                    // Copies one tag for each kept search term, pairing tag j with search term j.
                    for (int j = 0; j < searchTermList.size() - 1; j++) {
                        finalTags.add(tags.get(j));
                    }

                    // keep implied country
                    if (AdminCandidateGenerateHelper.hasImplicitCountry(tags)) {
                        // Uses the current country's ISO3 name, or an empty name when no current
                        // country is set.
                        String implicitCountry =
                            context.getCurrentCountry() != null ? context.getCurrentCountry()
                                .getIso3Name() : "";

                        finalTags.add(new Tag(Tag.TagType.IMPLICIT_COUNTRY, implicitCountry, 0.0));
                    }
                    finalTags.add(new Tag(Tag.TagType.UNKNOWN, searchTerm.getTerm(), 0.0));

                    suggestedCandidate = new TaggingCandidate(finalTags, searchTermList,
                        taggingCandidate.getTaggingStatus());
                    // The boost applies only on this branch; the whole-query replacement above
                    // gets no score set here.
                    suggestedCandidate.setScore(taggingCandidate.getScore() + GOOD_CANDIDATE_BOOST_SCORE);

                }
                // replace the existing candidate at the same rank
                if (suggestedCandidate != null) {
                    // set keeps the list size and rank, so the loop goes on with the next original
                    // candidate.
                    candidateList.set(i, suggestedCandidate);
                }
            }
        }
        return false;
    }

    /**
     * True when there is no unknown tag, zero or one search term, or the unknown text is a door
     * number for the request country.
     */
    private boolean skipCurrentCandidate(TaggingCandidate taggingCandidate, QueryIdentifierContext context) {
        if (AdminCandidateGenerateHelper.noUnknown(taggingCandidate.getTagList())) {
            return true;
        }
        if (CollectionUtils.isEmpty(taggingCandidate.getSearchTermList()) || CollectionUtils
            .size(taggingCandidate.getSearchTermList()) == 1) {
            return true;
        }

        String unknownText = AdminCandidateGenerateHelper.getUnknownSearchTerm(taggingCandidate.getTagList());
        if (StreetTypeIdentifier.isDoorNumber(context.getRequestCountry(), unknownText)) {
            return true;
        }

        return false;
    }

    /**
     * Scans backwards from the second-last term for a term whose suffix punctuation is a single
     * space and returns the index just after it. The last term is never tested, so two terms only
     * test index 0. Returns -1 when no such term exists.
     */
    private int lookupMergedAdminTerm(List<SearchTerm> searchTerms) {
        for (int j = searchTerms.size() - 2; j >= 0; j--) {
            if (STR_SPACE.equalsIgnoreCase(searchTerms.get(j).getSuffixPunctuation())) {
                return j + 1;
            }
        }
        return -1;
    }
}
