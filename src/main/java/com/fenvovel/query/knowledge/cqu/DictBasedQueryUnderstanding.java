/*
 * Holds two lists, the extended search terms and the candidates, which callers set after
 * construction. Both stay null until set, and hasMultipleTerm reports whether more than one
 * extended term is present.
 */
package com.fenvovel.query.knowledge.cqu;

import java.util.List;

public class DictBasedQueryUnderstanding  {

    private List<UnifiedSearchTerm> extendSearchTermList = null;
    private List<UnifiedSearchTermCandidate> candidateList = null;

    public List<UnifiedSearchTerm> getExtendSearchTermList() {
        return extendSearchTermList;
    }

    public void setExtendSearchTermList(
        List<UnifiedSearchTerm> extendSearchTermList) {
        this.extendSearchTermList = extendSearchTermList;
    }

    public List<UnifiedSearchTermCandidate> getCandidateList() {
        return candidateList;
    }

    public void setCandidateList(List<UnifiedSearchTermCandidate> candidateList) {
        this.candidateList = candidateList;
    }

    /**
     * Returns false when the list was never set, so callers need no null check. For example, one
     * term gives false and two give true.
     */
    public boolean hasMultipleTerm() {
        if (extendSearchTermList != null) {
            return extendSearchTermList.size() > 1;
        } else {
            return false;
        }
    }

}
