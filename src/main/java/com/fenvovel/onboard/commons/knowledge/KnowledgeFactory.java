/*
 * An eagerly created singleton that hands out one shared Synonyms instance. That instance is the
 * file-backed implementation, built once when the class is initialized.
 */
package com.fenvovel.onboard.commons.knowledge;

import com.fenvovel.onboard.commons.knowledge.local.FileSynonyms;

public class KnowledgeFactory {

    private static KnowledgeFactory instance = new KnowledgeFactory();

    public static KnowledgeFactory getInstance() {
        return instance;
    }

    private Synonyms synonyms;

    private KnowledgeFactory() {

        // The synonym file is read here, so its cost is paid when the class is first loaded.
        synonyms = new FileSynonyms();
    }

    public Synonyms getSynonyms() {
        return synonyms;
    }
}
