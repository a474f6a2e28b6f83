/*
 * Carries a suggestion query after rewriting: the preposition-rewritten text, simple tokens and
 * per-token understanding. Both list getters return an empty list until set and never null, since
 * their setters ignore null; the rewritten text stays null until set.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import java.util.Collections;
import java.util.List;

public class PlaceSuggestionRewritedQuery {
    private String prepositionRewritedQuery;
    private List<String> simpleTokenList = Collections.emptyList();
    private List<QueryTokenUnderstanding> tokenUnderstandingList = Collections.emptyList();

    public PlaceSuggestionRewritedQuery() {
    }

    public String getPrepositionRewritedQuery() {
        return this.prepositionRewritedQuery;
    }

    public void setPrepositionRewritedQuery(String prepositionRewritedQuery) {
        this.prepositionRewritedQuery = prepositionRewritedQuery;
    }

    public List<String> getSimpleTokenList() {
        return this.simpleTokenList;
    }

    /**
     * Null keeps the current list, and the token understanding setter works the same way.
     */
    public void setSimpleTokenList(List<String> simpleTokenList) {
        if (simpleTokenList != null) {
            this.simpleTokenList = simpleTokenList;
        }

    }

    public List<QueryTokenUnderstanding> getTokenUnderstandingList() {
        return this.tokenUnderstandingList;
    }

    public void setTokenUnderstandingList(List<QueryTokenUnderstanding> tokenUnderstandingList) {
        if (tokenUnderstandingList != null) {
            this.tokenUnderstandingList = tokenUnderstandingList;
        }

    }
}
