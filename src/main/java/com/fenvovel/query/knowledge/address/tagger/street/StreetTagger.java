package com.fenvovel.query.knowledge.address.tagger.street;

import com.fenvovel.address.common.datatype.address.Street;

import java.util.List;

/**
 * The interface for StreetTagger
 *
 */
public interface StreetTagger {
    /**
     * Attempts to find all possible candidates for the street
     *
     * @param isCleanUpNeeded indicates the origin string needs to be cleaned up before tagging
     * @return the streets after tagging and standardization
     */
    List<Street> getAllCandidates(boolean isCleanUpNeeded);

    /**
     * Returns a single street from the candidates, with isCleanUpNeeded meaning the same as in
     * getAllCandidates.
     */
    Street getTopCandidate(boolean isCleanUpNeeded);
}
