/*
 * Passes the country and language straight to the base admin tagger and adds no behaviour of its
 * own.
 */
package com.fenvovel.search.knowledge.admin.tag.country;

import com.fenvovel.search.knowledge.admin.tag.KnowledgeAdminTagger;

public class CANAdminTagger extends KnowledgeAdminTagger {

    public CANAdminTagger(String country, String language) throws IllegalArgumentException {
        super(country, language);
    }

}
