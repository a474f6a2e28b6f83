package com.fenvovel.onboard.commons.knowledge;

import java.util.Collection;

/**
 * Lookup of equivalent terms; KnowledgeFactory supplies the file-backed implementation.
 */
public interface Synonyms {
    /**
     * get all the synonyms for a input term,
     *
     * @param term
     * @return empty collection when no any synonyms found for the the input term
     */
    Collection<String> getSynonyms(String term);

}
