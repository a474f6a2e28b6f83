/*
 * Holds a place search query's rewrite results: expanded queries for the fuzzy command, a flag
 * that disables fuzzy from contextual understanding, simple tokens, and contextual spell-check
 * candidates. Collection getters never return null, because the list setters ignore null and the
 * fuzzy getter maps null or empty to an empty list.
 * getFullMatchedContextualSpellCheckCandidateList keeps only candidates whose every term is
 * verified or spell-corrected.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.query.knowledge.address.multifield.ExtendSearchTerm;
import com.fenvovel.query.knowledge.address.multifield.ExtendSearchTermCandidate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class PlaceSearchRewroteQuery {

    /**
     * May hold null or an empty collection; the getter turns both into an empty list.
     */
    private Collection<String> expandedQueriesForFuzzyCommand = null;
    private boolean disableFuzzyByContextual = false;
    private List<String> simpleTokenList = Collections.emptyList();
    private Collection<ExtendSearchTermCandidate> contextualSpellCheckCandidateList = Collections.emptyList();

    public Collection<String> getExpandedQueriesForFuzzyCommand() {
        if (CollectionUtils.isNotEmpty(this.expandedQueriesForFuzzyCommand)) {
            return this.expandedQueriesForFuzzyCommand;
        }
        return Collections.emptyList();
    }

    public void setExpandedQueriesForFuzzyCommand(Collection<String> expandedQueriesForFuzzyCommand) {
        this.expandedQueriesForFuzzyCommand = expandedQueriesForFuzzyCommand;
    }

    public List<String> getSimpleTokenList() {
        return this.simpleTokenList;
    }

    /**
     * A null argument keeps the previous list instead of clearing it; the same holds for the
     * candidate setter.
     */
    public void setSimpleTokenList(List<String> simpleTokenList) {
        if (simpleTokenList != null) {
            this.simpleTokenList = simpleTokenList;
        }

    }

    public Collection<ExtendSearchTermCandidate> getContextualSpellCheckCandidateList() {
        return this.contextualSpellCheckCandidateList;
    }

    public void setContextualSpellCheckCandidateList(Collection<ExtendSearchTermCandidate> contextualSpellCheckCandidateList) {
        if (contextualSpellCheckCandidateList != null) {
            this.contextualSpellCheckCandidateList = contextualSpellCheckCandidateList;
        }

    }

    public void setDisableFuzzyByContextual(boolean disableFuzzyByContextual) {
        this.disableFuzzyByContextual = disableFuzzyByContextual;
    }

    public boolean isDisableFuzzyByContextual() {
        return this.disableFuzzyByContextual;
    }

    /**
     * Terms (verified, corrected) pass while (verified, neither) fail, and a candidate with no
     * terms passes. The scan does not stop at the first failing term, and a new list is returned
     * on each call.
     */
    public Collection<ExtendSearchTermCandidate> getFullMatchedContextualSpellCheckCandidateList() {
        Collection<ExtendSearchTermCandidate> result = new ArrayList();
        Iterator candidateIt = this.contextualSpellCheckCandidateList.iterator();

        while(candidateIt.hasNext()) {
            ExtendSearchTermCandidate extendedSearchTermCandidate = (ExtendSearchTermCandidate)candidateIt.next();
            List<ExtendSearchTerm> searchTermList = extendedSearchTermCandidate.getSearchTermList();
            boolean isFullMatched = true;
            Iterator termIt = searchTermList.iterator();

            while(termIt.hasNext()) {
                ExtendSearchTerm term = (ExtendSearchTerm)termIt.next();
                if (!term.isVerified && term.spellCheckTerm == null) {
                    isFullMatched = false;
                }
            }

            if (isFullMatched) {
                result.add(extendedSearchTermCandidate);
            }
        }

        return result;
    }

}
