/*
 * Wraps a list of extended search terms as one candidate and, at construction, derives a tag list
 * with one tag per term, in the same order, typed by the term's first matching role. Equality,
 * hash code and string form depend only on the term list, compared element by element in order.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ExtendSearchTermCandidate holds a list of extended search terms and the tags derived from their roles.
 *
 */
public class ExtendSearchTermCandidate {
    /**
     * Defaults to an empty list, so a null constructor argument still yields a candidate with
     * empty term and tag lists.
     */
    List<ExtendSearchTerm> searchTermList =  Collections.emptyList();
    List<Tag> tagList;

    public List<ACCountry> verifiedCountryList;

    public ExtendSearchTermCandidate(List<ExtendSearchTerm> everyTerms) {
        if(everyTerms != null) {
            searchTermList = everyTerms;
        }
        // Runs only here, so tagList reflects the terms at construction and does not follow later
        // changes to the term list.
        genTagList();
    }

    public List<ExtendSearchTerm> getSearchTermList() {
        return searchTermList;
    }

    private void genTagList() {
        // Roles are checked in a fixed order, so a term flagged as both city and state becomes a
        // CITY tag. A term with no recognised role becomes UNKNOWN with score 0, which keeps
        // tagList aligned one to one with searchTermList. Scores are 0.3 for city and postal code,
        // 0.2 for locality, state and county, 0.05 for brand and street, and 0 for country.
        List<Tag> tmpList = new ArrayList<Tag>();
        for(ExtendSearchTerm eachTerm : searchTermList) {
            if(eachTerm.isCity()) {
                tmpList.add(new Tag(Tag.TagType.CITY, eachTerm.getTerm(), 0.3));
            } else if(eachTerm.isLocality()) {
                tmpList.add(new Tag(Tag.TagType.LOCALITY, eachTerm.getTerm(), 0.2));
            } else if(eachTerm.isState()) {
                tmpList.add(new Tag(Tag.TagType.STATE, eachTerm.getTerm(), 0.2));
            } else if(eachTerm.isZip()) {
                tmpList.add(new Tag(Tag.TagType.POSTALCODE, eachTerm.getTerm(), 0.3));
            } else if(eachTerm.isCountry()) {
                tmpList.add(new Tag(Tag.TagType.COUNTRY, eachTerm.getTerm(), 0));
            } else if(eachTerm.isCounty()) {
                tmpList.add(new Tag(Tag.TagType.COUNTY, eachTerm.getTerm(), 0.2));
            } else if(eachTerm.isBrand) {
                tmpList.add(new Tag(Tag.TagType.BRAND, eachTerm.getTerm(), 0.05));
            } else if(eachTerm.isStreet) {
                tmpList.add(new Tag(Tag.TagType.STREET, eachTerm.getTerm(), 0.05));
            } else  {
                tmpList.add(new Tag(Tag.TagType.UNKNOWN, eachTerm.getTerm(), 0));
            }
        }
        tagList = tmpList;
    }

    public boolean equals(Object other) {
        if(other == null) {
            return false;
        } else if (this == other) {
            return true;
        }

        ExtendSearchTermCandidate st = (ExtendSearchTermCandidate)other;
        // Two candidates are equal only when their term lists have the same size and are pairwise
        // equal in the same order.
        if((searchTermList != null) && (st.searchTermList != null)) {
            if(searchTermList.size() == st.searchTermList.size()) {
                for(int i = 0; i < searchTermList.size(); i++) {
                    if(!searchTermList.get(i).equals(st.searchTermList.get(i))) {
                        return false;
                    }
                }
                return true;
            }
        }

        return false;
    }

    public int hashCode() {
        // Folds each term's hash in list order, so candidates that are equal under equals get
        // equal hash codes.
        int hashcode = 0;
        if(searchTermList != null) {
            for(int i = 0; i < searchTermList.size(); i++) {
                hashcode += 31 * hashcode + searchTermList.get(i).hashCode();
            }
        }
        return hashcode;
    }

    public String toString() {
        if(searchTermList != null) {
            return searchTermList.toString();
        }
        return "";
    }
}
