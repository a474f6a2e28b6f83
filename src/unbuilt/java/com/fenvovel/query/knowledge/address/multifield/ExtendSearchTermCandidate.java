/*
 * Wraps a list of extended search terms and builds from it, once at construction, a tag list with
 * one tag per term. Each tag takes its type from the term's highest-priority role and carries a
 * fixed score for that role. The term list is kept by reference, so tagList reflects roles as they
 * were when the constructor ran; verifiedCountryList is not set here.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.Tag;

import java.util.ArrayList;
import java.util.List;

import static com.fenvovel.query.knowledge.Tag.TagType.BRAND;
import static com.fenvovel.query.knowledge.Tag.TagType.CITY;
import static com.fenvovel.query.knowledge.Tag.TagType.COUNTRY;
import static com.fenvovel.query.knowledge.Tag.TagType.COUNTY;
import static com.fenvovel.query.knowledge.Tag.TagType.LOCALITY;
import static com.fenvovel.query.knowledge.Tag.TagType.POSTALCODE;
import static com.fenvovel.query.knowledge.Tag.TagType.STATE;
import static com.fenvovel.query.knowledge.Tag.TagType.STREET;
import static com.fenvovel.query.knowledge.Tag.TagType.UNKNOWN;

/**
 *
 * ExtendSearchTermCandidate
 */
public class ExtendSearchTermCandidate {
    List<ExtendSearchTerm> searchTermList;
    List<Tag> tagList;
    public List<ACCountry> verifiedCountryList;


    /**
     * ExtendSearchTermCandidate
     * @param searchTermList search term list
     */
    public ExtendSearchTermCandidate(List<ExtendSearchTerm> searchTermList) {
        this.searchTermList = searchTermList;
        // Tags are built once here and are not refreshed if the terms' roles change later.
        this.genTagList();
    }


    private void genTagList() {
        List<Tag> tagList = new ArrayList<Tag>();
        // Priority is city, locality, state, postal code, country, county, brand, street, so admin
        // roles outrank brand and street. A term with no role still gets an UNKNOWN tag, keeping
        // both lists the same length. Scores are 0.3 for city and postal code, 0.2 for locality,
        // state and county, 0.05 for brand and street, and 0 for country and unknown.
        for (ExtendSearchTerm st : this.searchTermList) {
            if (st.isCity()) {
                tagList.add(new Tag(CITY, st.getTerm(), 0.3));
            } else if (st.isLocality()) {
                tagList.add(new Tag(LOCALITY, st.getTerm(), 0.2));
            } else if (st.isState()) {
                tagList.add(new Tag(STATE, st.getTerm(), 0.2));
            } else if (st.isZip()) {
                tagList.add(new Tag(POSTALCODE, st.getTerm(), 0.3));
            } else if (st.isCountry()) {
                tagList.add(new Tag(COUNTRY, st.getTerm(), 0));
            } else if (st.isCounty()) {
                tagList.add(new Tag(COUNTY, st.getTerm(), 0.2));
            } else if (st.isBrand) {
                tagList.add(new Tag(BRAND, st.getTerm(), 0.05));
            } else if (st.isStreet) {
                tagList.add(new Tag(STREET, st.getTerm(), 0.05));
            } else {
                tagList.add(new Tag(UNKNOWN, st.getTerm(), 0.0));
            }
        }
        this.tagList = tagList;
    }

}
