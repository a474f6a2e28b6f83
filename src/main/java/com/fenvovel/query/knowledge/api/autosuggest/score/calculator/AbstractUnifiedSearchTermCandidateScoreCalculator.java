/*
 * Base for scoring a candidate tagging of an autosuggest query. Subclasses produce a pattern score
 * from the tag sequence and a confidence score from the search terms. The helpers here turn a tag
 * list into a digit string and compare tag types, treating street and street type as one kind.
 * getEncodedPattern merges same-role tags with TagHelper before encoding, which is the same step
 * the pattern scorers take.
 */
package com.fenvovel.query.knowledge.api.autosuggest.score.calculator;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.cqu.TagHelper;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTerm;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractUnifiedSearchTermCandidateScoreCalculator {

    public static Set<TagType> STREET_TAGTYPE_LIST = new HashSet<TagType>(Arrays.asList(TagType.STREET, TagType.STREETTYPE));


    public abstract double calculatePatternScore(final List<Tag> tagList, final QueryIdentifierContext queryContext);

    public abstract double calculateConfidenceScore(final List<UnifiedSearchTerm> searchTermList, final List<Tag> tagList);

    /**
     * Maps each tag to one digit, testing types in this order: door 0, street family 1, brand 2,
     * city 4, state 5, postal code 6, other non-country admin 3, unknown 7, country 8. A tag that
     * matches none of these adds nothing. For example, STREET, STREETTYPE, CITY encodes to "14".
     */
    public String encodePattern(final List<Tag> tagList) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < tagList.size(); i++) {
            if (tagList.get(i).getType() == TagType.DOOR) {
                sb.append("0");
            } else if (tagList.get(i).getType() == Tag.TagType.STREET || tagList.get(i).getType() == Tag.TagType.STREETTYPE) {
                // Only the first street-family tag writes a 1, so the pattern never holds more
                // than one.
                if (sb.indexOf("1") == -1) {
                    sb.append("1");
                }
            } else if (tagList.get(i).getType() == TagType.BRAND) {
                sb.append("2");
            } else if (tagList.get(i).getType() == TagType.CITY) {
                sb.append("4");
            } else if (tagList.get(i).getType() == TagType.STATE) {
                sb.append("5");
            } else if (tagList.get(i).getType() == TagType.POSTALCODE) {
                sb.append("6");
            } else if (tagList.get(i).getType().isAdmin() && !tagList.get(i).isCountryTag()) {
                sb.append("3");
            } else if (tagList.get(i).getType() == TagType.UNKNOWN) {
                sb.append("7");
            } else if (tagList.get(i).isCountryTag()) {
                sb.append("8");
            }
        }
        return sb.toString();
    }

    /**
     * Returns true for identical types, or when both are STREET or STREETTYPE.
     */
    public boolean isSameTagType(final TagType st1, final TagType st2) {
        if (st1 == st2) {
            return true;
        } else if (STREET_TAGTYPE_LIST.contains(st1) && STREET_TAGTYPE_LIST.contains(st2)) {
            return true;
        }
        return false;
    }

    public String getEncodedPattern(final List<Tag> tagList){
        List<Tag> mergedList = TagHelper.mergeSameRole(tagList);
        return encodePattern(mergedList);
    }
}
