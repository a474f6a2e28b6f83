package com.fenvovel.onboard.commons.searchpattern;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.tag.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds search patterns keyed by their tag string key. The common map applies to every country,
 * and a per-country map overrides common entries that have the same key.
 */
public class PatternConfigMap
{
    private Map<String,SearchPattern> commonConfigMap = new HashMap<String,SearchPattern>();
    private Map<String,Map<String,SearchPattern>> countryConfigMap = new HashMap<String,Map<String,SearchPattern>>();
    
    public List<SearchPattern> getPatternList()
    {
        return new ArrayList<SearchPattern>(commonConfigMap.values());
    }
    
    public List<SearchPattern> getPatternList(String country)
    {
        // A null or empty country yields an empty list, not the common patterns.
        if(StringUtils.isEmpty(country))
        {
            return new ArrayList<SearchPattern>();
        } 
        
        List<SearchPattern> result = new ArrayList<SearchPattern>();
        
        // Looks up the country under the lower-cased ISO3 name, as addPattern stores it.
        ACCountry aCountry = ACCountry.parseBasicCountry(country);
        Map<String,SearchPattern> counCfgLst = null == aCountry ? null : countryConfigMap.get(aCountry.getIso3Name().toLowerCase(Locale.ROOT));
        if(null!=counCfgLst)
        {
            result.addAll(counCfgLst.values());
        }
        // Country entries take precedence and common entries only fill the remaining keys. For
        // example, common {a, b} and country {b'} give [b', a].
        for(Map.Entry<String,SearchPattern> ptnEnty:commonConfigMap.entrySet())
        {
            if(null == counCfgLst || !counCfgLst.containsKey(ptnEnty.getKey()))
            {
                result.add(ptnEnty.getValue());
            }
        }
        
        return result;
    }
    
    public SearchPattern getPattern(List<Tag> tags)
    {
        return getPattern(tags, this.commonConfigMap);
    }
    
    public SearchPattern getPattern(ACCountry aCountry, List<Tag> tags)
    {
        if(aCountry == null)
        {
            return getPattern(tags);
        } 
        // A country map that exists overrides the common map for lookups. A key missing there
        // falls back to the common pattern.
        Map<String,SearchPattern> countryPatternConfig = countryConfigMap.get(aCountry.getIso3Name().toLowerCase(Locale.ROOT));
        SearchPattern pattern = null == countryPatternConfig || CollectionUtils.isEmpty(tags) ? null
                : countryPatternConfig.get(SearchPattern.generateStringKey(tags));
        return null != pattern ? pattern : getPattern(tags, this.commonConfigMap);
    }
    
    /**
     * add a new pattern into common pattern configuration which is used by all countries 
     * If the pattern already exists, the pattern is replaced
     * @param pattern
     */
    public void addPattern(SearchPattern pattern)
    {
        addPattern(pattern, this.commonConfigMap);
    }
    
    /**
     * add a new pattern into country pattern configuration which is only used by the specified country
     * if there is already a pattern having the same key, the new one will replace it.
     * @param country
     * @param pattern
     */
    public void addPattern(String country, SearchPattern pattern)
    {
        // Country names that ACCountry cannot parse are dropped silently.
        ACCountry aCountry = ACCountry.parseBasicCountry(country);
        if(null == aCountry)
        {
            return;
        }
        
        Map<String,SearchPattern> countryPatternConfig = countryConfigMap.get(aCountry.getIso3Name().toLowerCase(Locale.ROOT));
        if(null == countryPatternConfig)
        {
            countryPatternConfig = new HashMap<String, SearchPattern>();
            countryConfigMap.put(aCountry.getIso3Name().toLowerCase(Locale.ROOT), countryPatternConfig);
        }
        addPattern(pattern, countryPatternConfig);
    }

    /**
     * Never returns null. Empty tags or an unknown key give a new empty pattern with score 0 and
     * all flags false.
     */
    private SearchPattern getPattern(List<Tag> tags, Map<String,SearchPattern> patternMap)
    {
        if(CollectionUtils.isEmpty(tags))
        {
            return new SearchPattern();
        }
        
        SearchPattern pattern = patternMap.get(SearchPattern.generateStringKey(tags));
        if(null == pattern)
        {
            return new SearchPattern();
        }
        else
        {
            return pattern;
        }
    }
    
    private void addPattern(SearchPattern pattern, Map<String,SearchPattern> patternMap)
    {
        // The key is computed at insert time, so changing the pattern's tags afterwards leaves it
        // under the old key.
        patternMap.put(pattern.getStringKey(), pattern);
    }
}
