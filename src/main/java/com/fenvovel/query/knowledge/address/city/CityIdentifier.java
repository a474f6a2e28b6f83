package com.fenvovel.query.knowledge.address.city;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.address.multifield.ExtendAdminCandidateGenerator;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;

/**
 * Identifies whether a term is a city suffix
 */
public class CityIdentifier {

    /**
     * Checks the token at the given position; positions past the end are not suffixes.
     */
    public static boolean isCitySuffix(ACCountry country, int tokenPosition, ExtendAdminCandidateGenerator.TermContext context) {
        // Positions at or past the end of the token list are treated as not a suffix rather than
        // read.
        if (tokenPosition < context.tokens.size()) {
            return isCitySuffix(country, context.tokens.get(tokenPosition).term);
        }
        return false;
    }

    /**
     * Looks the term up in the country's knowledge repository.
     */
    public static boolean isCitySuffix(ACCountry country, String city) {
        // Without a country no repository can be chosen, so the answer is false.
        if (country == null) {
            return false;
        }
        KnowledgeRepository knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
        // A country with no repository counts as having no suffixes; any non-null suffix root
        // means the term is a suffix.
        if (knowledgeRepository != null && knowledgeRepository.getCitySuffixRoot(city) != null) {
            return true;
        }
        return false;

    }
}
