/*
 * Read-only view of state knowledge: normalized state names by language, the full country-keyed
 * alias map, and alias lookups narrowed by nothing, by country, or by country and language.
 */
package com.fenvovel.search.knowledge.state;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.search.knowledge.datatype.StateRootAliasContainer;

import java.util.List;
import java.util.Map;

public interface StateKnowledgeRepository {

    public String getNormalizedStateName(String state, ACLanguage language);

    public Map<String, List<StateRootAliasContainer>> getAllStateAlias();
    
    public List<StateRootAliasContainer> getStateAliasContainer(String aliasName);
    
    public List<StateRootAliasContainer> getStateAliasContainer(String country, String language,
            String aliasName);
    
    public List<StateRootAliasContainer> getStateAliasContainer(String country,
            String aliasName);
}
