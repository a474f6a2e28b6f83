/*
 * Converts a list of SearchTerm objects into an ordered list of role tags once, at construction,
 * and bases printing, equality and hashing on that tag list alone. Two candidates built from
 * different terms compare equal when they yield the same tags in the same order.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.query.knowledge.Tag;

import java.util.ArrayList;
import java.util.List;

public class SearchTermCandidate
{
    List<SearchTerm> searchTermList;
    List<Tag> tagList;
    double tagTypeCost = 0.0;
    
    public SearchTermCandidate(List<SearchTerm> searchTermList) {
        this.searchTermList = searchTermList;
        genTagList();
    }
    
    /**
     * Each term gives at most one tag, chosen by the first set flag in the order city, locality,
     * state, zip, country, county. A term flagged both city and state becomes only a CITY tag, and
     * a term with no role flag adds nothing, so the tag list can be shorter than the term list.
     */
    private void genTagList() {
        List<Tag> tagList = new ArrayList<Tag>();
        for (SearchTerm term : searchTermList) {
            if (term.isCity()) {
                tagList.add(new Tag(Tag.TagType.CITY, term.getTerm(), 0.0));
            } else if (term.isLocality()) {
                tagList.add(new Tag(Tag.TagType.LOCALITY, term.getTerm(), 0.0));
            } else if (term.isState()) {
                tagList.add(new Tag(Tag.TagType.STATE, term.getTerm(), 0.0));
            } else if (term.isZip()) {
                tagList.add(new Tag(Tag.TagType.POSTALCODE, term.getTerm(), 0.0));
            } else if (term.isCountry()) {
                tagList.add(new Tag(Tag.TagType.COUNTRY, term.getTerm(), 0.0));
            } else if (term.isCounty()) {
                tagList.add(new Tag(Tag.TagType.COUNTY, term.getTerm(), 0.0));
            }
        }
        this.tagList = tagList;
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (Tag tag : tagList) {
            sb.append(tag).append(";");
        }
        return sb.toString();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof SearchTermCandidate) {
            SearchTermCandidate candidate = (SearchTermCandidate) obj;
            if (candidate.tagList.size() == tagList.size()) {
                for (int i = 0; i < tagList.size(); i++) {
                    if (!candidate.tagList.get(i).equals(tagList.get(i))) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Folds each tag in order as result*31 plus the name hash plus the type ordinal, so tag
        // order changes the hash just as it changes equals.
        int result = 0;
        for (Tag tag : tagList) {
            result *= 31;
            if (tag.getName() != null) {
                result += tag.getName().hashCode();
            }
            result += tag.getType().ordinal();
        }
        return result;
    } 
}
