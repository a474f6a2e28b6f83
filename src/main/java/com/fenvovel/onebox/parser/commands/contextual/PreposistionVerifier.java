/*
 * Reports whether a query has a preposition root in the knowledge repository of any given country,
 * checking countries in order and stopping at the first hit; a null or empty country list gives
 * false.
 */
package com.fenvovel.onebox.parser.commands.contextual;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class PreposistionVerifier {

    public static boolean match(List<ACCountry> countries, String query) {
        if (CollectionUtils.isEmpty(countries)) {
            return false;
        }
        for (ACCountry country : countries) {
            KnowledgeRepository knowledge = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
            // Countries without a repository are passed over rather than failing the check.
            if (knowledge == null) {
                continue;
            }
            if (knowledge.getPrepositionRoot(query) != null) {
                return true;
            }
        }
        return false;
    }

}
