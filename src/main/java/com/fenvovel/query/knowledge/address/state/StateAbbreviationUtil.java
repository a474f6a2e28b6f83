/*
 * Answers lookups against the maps loaded by StateAbbreviation: a state's abbreviations in one
 * language, the "ON" abbreviations of every row sharing a state's id, and a state name from a
 * country plus abbreviation. Keys are built inline as ISO3 name, "@", then lowercased trimmed
 * text, matching StateAbbreviation.getUniqueKey so lookups hit the loaded entries.
 */
package com.fenvovel.query.knowledge.address.state;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.knowledge.datatype.Name;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public final class StateAbbreviationUtil
{
    /**
     * Separator between the ISO3 name and the text in every composite key.
     */
    public static final String SPLITER_AT = "@";
    public static final String SPLITER_TAB = "\t";

    public static List<String> getStateAbbreviationNames(ACCountry country, String stateName, String languageCode)
    {
        Map<String, List<StateAbbreviationEntity>> map = StateAbbreviation.getInstance().getStateAbbreviationMapper();
        if(map == null)
        {
            return null;
        }
        List<String> abbrs = new ArrayList<>();
        // Returns null, not an empty list, when the code has no ISO 639-2/B mapping, so callers
        // must handle both null and empty. Matching below still compares the raw argument, not the
        // converted code.
        if(StringUtils.isEmpty(LanguageCode.getISO6392BLanguageCode(languageCode)))
        {
            return null;
        }
        
        StringBuilder key = new StringBuilder();
        // country must not be null here, or building the key throws NullPointerException.
        key.append(country.getIso3Name()).append(StateAbbreviationUtil.SPLITER_AT);
        key.append(StringUtils.lowerCase(StringUtils.trim(stateName)));
        
        List<StateAbbreviationEntity> entities = map.get(key.toString());
        if(CollectionUtils.isNotEmpty(entities))
        {
            for(StateAbbreviationEntity e : entities)
            {
                if(e == null)
                {
                    continue;
                }
                // Language comparison ignores case, so "eng" matches a row coded "ENG"; rows
                // without an abbreviation are dropped.
                if(StringUtils.isNotEmpty(e.getStateAbbr()) && languageCode.equalsIgnoreCase(e.getLanguageCode()))
                {
                    abbrs.add(e.getStateAbbr());
                }
            }
        }
        return abbrs;
    }
    
    public static List<Name> getOfficalStateAbbreviationNames(ACCountry country, String stateName)
    {
        Map<String, List<StateAbbreviationEntity>> map = StateAbbreviation.getInstance().getStateAbbreviationMapper();
        if(map == null)
        {
            return null;
        }
        
        String id = "";
        List<Name> names = new ArrayList<Name>();
        StringBuilder key = new StringBuilder();
        key.append(country.getIso3Name()).append(StateAbbreviationUtil.SPLITER_AT);
        key.append(StringUtils.lowerCase(StringUtils.trim(stateName)));
        
        List<StateAbbreviationEntity> entities = map.get(key.toString());
        if(CollectionUtils.isNotEmpty(entities))
        {
            // Only the first row in file order supplies the id, so if one name maps to rows with
            // different ids, the later ids are ignored.
            StateAbbreviationEntity e = entities.get(0);
            id = e.getId();
        }
                
        // Only rows that have an abbreviation and whose name type equals "ON", ignoring case,
        // contribute. Each becomes a Name carrying that row's language, so one state can yield
        // abbreviations in several languages.
        Map<String, List<StateAbbreviationEntity>> idMap = StateAbbreviation.getInstance().getIDMapper();
        if(idMap != null)
        {
            entities = idMap.get(id);
            if(CollectionUtils.isNotEmpty(entities))
            {
                for(StateAbbreviationEntity e : entities)
                {             
                    if(!StringUtils.isEmpty(e.getStateAbbr()))
                    {
                        if("ON".equalsIgnoreCase(e.getNameType()))
                        {
                            names.add(new Name(e.getStateAbbr(), e.getLanguageCode()));
                        }
                    }
                }
            }
        }
        return names;
    }
    
    public static String getStateNameByAbbreviation(ACCountry country, String abbr)
    {
        // Never returns null: a null country, a blank abbreviation or no match all give an empty
        // string.
        String stateName = "";
        if(country == null || StringUtils.isEmpty(abbr))
        {
            return stateName;
        }
        
        Map<String, StateAbbreviationEntity> map = StateAbbreviation.getInstance().getStateAbbreviationEntityByCountryAbbr();
        if(map == null)
        {
            return stateName;
        }
        
        StringBuilder key = new StringBuilder();
        key.append(country.getIso3Name()).append(StateAbbreviationUtil.SPLITER_AT);
        // Example: ISO3 "USA" with abbr " CA " gives key "USA@ca", the form stored for
        // abbreviations at load time.
        key.append(StringUtils.lowerCase(StringUtils.trim(abbr)));
        
        StateAbbreviationEntity entity = map.get(key.toString());
        if(entity != null)
        {
            stateName = entity.getStateName();
        }
        return stateName;
    }
}
