/*
 * Collects the alternative names of a state from two sources: the aliases StateAlias derives, and
 * the aliases that the country's knowledge repository lists under that state's root.
 */
package com.fenvovel.onboard.index.knowledge.statealias;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public final class StateAliasUtil {

    /**
     * Gets all the possible state name of the incoming name.
     */
    public static Set<String> getStateAliasNames(ACCountry country, String stateName){
        // A null or empty name gives null rather than an empty set.
        if (StringUtils.isEmpty(stateName)) {
            return null;
        }

        Set<String> knowledgeEntries = StateAlias.getInstance().getStateAlias(country, stateName);
        KnowledgeRepository knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
        // With no repository for the country's three-letter code, only the StateAlias results are
        // returned.
        if (knowledgeRepository == null) {
            return knowledgeEntries;
        }
        RootAliasContainer stateAliasContainer = knowledgeRepository.getStateRoot(stateName);
        if (stateAliasContainer != null && CollectionUtils.isNotEmpty(stateAliasContainer.getAliasList())) {
            for (Alias alias : stateAliasContainer.getAliasList()) {
                // Null aliases and empty alias names are skipped, and the set drops any name
                // StateAlias already found.
                if (alias != null && StringUtils.isNotEmpty(alias.getAliasName())) {
                    knowledgeEntries.add(alias.getAliasName());
                }
            }
        }
        return knowledgeEntries;
    }
}
