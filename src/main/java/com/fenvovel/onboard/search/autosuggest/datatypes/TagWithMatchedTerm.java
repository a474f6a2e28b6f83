package com.fenvovel.onboard.search.autosuggest.datatypes;

import com.fenvovel.onboard.commons.tag.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * One term of a suggestion's tagged query: the term as the user typed it, the term of the result
 * it matched, and the tags kept for it (the first is the one used).
 */
public class TagWithMatchedTerm {

    private String originalTerm;

    private String matchedTerm;

    private List<Tag> filteredTags = new ArrayList<Tag>();

    public String getOriginalTerm() {
        return originalTerm;
    }

    public void setOriginalTerm(String originalTerm) {
        this.originalTerm = originalTerm;
    }

    public String getMatchedTerm() {
        return matchedTerm;
    }

    public void setMatchedTerm(String matchedTerm) {
        this.matchedTerm = matchedTerm;
    }

    public List<Tag> getFilteredTags() {
        return filteredTags;
    }

    public void setFilteredTags(List<Tag> filteredTags) {
        this.filteredTags = filteredTags;
    }
}
