/*
 * Shared lookups for state names and state aliases over three maps that a subclass fills in
 * initialize(): names with their English and Chinese forms, alias containers grouped by country,
 * and a reverse index from names to containers. Alias queries normalize the input with
 * KnowledgeUtil for STATE_ALIAS and take the reverse-index list. They then keep the containers
 * whose country, and optionally language, match case-insensitively.
 */
package com.fenvovel.search.knowledge.state;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.search.knowledge.KnowledgeType;
import com.fenvovel.search.knowledge.datatype.StateRootAliasContainer;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractStateKnowledgeRepository implements StateKnowledgeRepository {
    
    /**
     * Values hold the English name at index 0 and the Chinese name at index 1; queries lower-case
     * the input, so a key must be stored in lower case to match.
     */
    protected Map<String, List<String>> stateISOMap = new HashMap<String, List<String>>();

    protected Map<String, List<StateRootAliasContainer>> allStateAliasMap = new HashMap<String, List<StateRootAliasContainer>>();

    /**
     * Queries normalize the alias but look keys up as stored, so a key matches only when it is
     * already in normalized form.
     */
    protected Map<String, List<StateRootAliasContainer>> reverseLookup = new HashMap<String, List<StateRootAliasContainer>>();
    
    abstract void initialize() throws IOException;

    public String getNormalizedStateName(String stateName, ACLanguage language) {
        List<String> iso = stateISOMap.get(StringUtils.lowerCase(stateName));
        if (CollectionUtils.isNotEmpty(iso)) {
            // Any other language, or a missing key, returns null.
            if (language == ACLanguage.ENGLISH){
                return StringUtils.trim(iso.get(0));
            }
            else  if (language == ACLanguage.CHINESE) {
                return StringUtils.trim(iso.get(1));
            }
        }
        return null;
    }
    
    public Map<String, List<StateRootAliasContainer>> getAllStateAlias() {
        // Returns the live map, so a caller's changes affect this repository.
        return allStateAliasMap;
    }
    
    public List<StateRootAliasContainer> getStateAliasContainer(String aliasName) {
        return reverseLookup.get(KnowledgeUtil.normalize(aliasName, KnowledgeType.STATE_ALIAS));
    }
    
    @Override
    public List<StateRootAliasContainer> getStateAliasContainer(String country, String aliasName) {
        // Empty arguments give null, while a valid query with no match gives an empty list.
        if (StringUtils.isEmpty(country) || StringUtils.isEmpty(aliasName)) {
            return null;
        }
        
        List<StateRootAliasContainer> reVal = new ArrayList<StateRootAliasContainer>();
        
        aliasName = KnowledgeUtil.normalize(aliasName, KnowledgeType.STATE_ALIAS);
        List<StateRootAliasContainer> globalStreetSuffImpl = reverseLookup
                .get(aliasName);
        if (CollectionUtils.isNotEmpty(globalStreetSuffImpl)) {
            for (StateRootAliasContainer impl : globalStreetSuffImpl) {
                if (country.equalsIgnoreCase(impl.getCountry())) {
                    reVal.add(impl);
                }
            }
        }
        
        return reVal;
    }
    
    @Override
    public List<StateRootAliasContainer> getStateAliasContainer(String country,
            String language, String aliasName) {
        if (StringUtils.isEmpty(country) || StringUtils.isEmpty(aliasName)) {
            return null;
        }
        
        // An empty language falls back to the country-only filter.
        if (StringUtils.isEmpty(language)) {
            return getStateAliasContainer(country, aliasName);
        }
        
        List<StateRootAliasContainer> reVal = new ArrayList<StateRootAliasContainer>();
        
        aliasName = KnowledgeUtil.normalize(aliasName, KnowledgeType.STATE_ALIAS);
        List<StateRootAliasContainer> globalStreetSuffImpl = reverseLookup
                .get(aliasName);
        if (CollectionUtils.isNotEmpty(globalStreetSuffImpl)) {
            for (StateRootAliasContainer impl : globalStreetSuffImpl) {
                if (country.equalsIgnoreCase(impl.getCountry()) && language.equalsIgnoreCase(impl.getLanguage())) {
                    reVal.add(impl);
                }
            }
        }
        
        return reVal;
    }
    
}
