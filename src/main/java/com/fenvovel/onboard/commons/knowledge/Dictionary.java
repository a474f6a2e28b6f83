/*
 * Groups words that mean the same thing under shared integer ids, so isSameWord can compare two
 * terms by id. A fixed multilingual table, then capital-city sets, then metropolis sets are loaded
 * in that order into one map, and each group draws a fresh id from a static counter. getInstance
 * loads the map once, under the instance lock, before handing out the singleton.
 */
package com.fenvovel.onboard.commons.knowledge;

import com.fenvovel.onboard.search.wordsuggestion.util.CapitalList;
import com.fenvovel.onboard.search.wordsuggestion.util.MetropolisUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class Dictionary
{
    /**
     * Counter shared by every group; it is incremented before use, so the first id handed out is
     * 1.
     */
    private static int ENTITY_ID = 0;

    private static int getEntityId()
    {
        return ++ENTITY_ID;
    }

    /**
     * Each row is one group, and all its spellings share one id.
     */
    String[][] dictEntries = {
            {"airport", "aeropuerto", "Aeroport", "Aeropuert", "Flughafen", "a\u00e9roport", "aeroporto", "aeroporti"},
    };
    private Map<String, Integer> dict = new HashMap<>();

    private void loadDictEntries()
    {
        for (String[] entries : dictEntries)
        {
            Integer entityId = getEntityId();
            for (String entry : entries)
            {
                // Keys are normalized the same way isSameWord normalizes its arguments, so lookups
                // line up with stored keys.
                String key = Util.normalize4IndexBuilding(entry);
                // The first group to claim a key keeps it; a later duplicate never moves the key
                // to another id.
                if (StringUtils.isNotEmpty(entry) && !dict.containsKey(key))
                {
                    dict.put(key, entityId);
                }
            }
        }
    }

    private void loadCapital()
    {
        for (Set<String> capitals : CapitalList.getInstance().getCityDict())
        {
            Integer entityId = getEntityId();
            for (String city : capitals)
            {
                // City names are stored as given, without the normalization applied to table
                // entries.
                if (!dict.containsKey(city))
                {
                    dict.put(city, entityId);
                }
            }
        }
    }
    
    private void loadMetropolis()
    {
        for (Set<String> metropolis : MetropolisUtils.getInstance().getCityDict())
        {
            Integer entityId = getEntityId();
            for (String city : metropolis)
            {
                if (!dict.containsKey(city))
                {
                    dict.put(city, entityId);
                }
            }
        }
    }

    /**
     * Order matters: since existing keys are never overwritten, the table wins over capitals, and
     * capitals win over metropolis sets.
     */
    private void loadDict()
    {
        loadDictEntries();
        loadCapital();
        loadMetropolis();
    }

    private static class Holder
    {
        private static Dictionary instance = new Dictionary();
    }
    
    private boolean isInitlized = false;

    public static Dictionary getInstance()
    {
        Dictionary dict = Holder.instance;
        synchronized (dict)
        {
            if(!dict.isInitlized)
            {
                dict.loadDict();
                dict.isInitlized = true;
            }
        }
        
        return dict;
    }

    public boolean isSameWord(String left, String right)
    {
        left = Util.normalize4IndexBuilding(left);
        right = Util.normalize4IndexBuilding(right);
        Integer leftValue = dict.get(left);
        Integer rightValue = dict.get(right);
        // Unknown words never match: if either side has no id, the result is false even when both
        // strings are identical, while "airport" and "Flughafen" come from the same row and so
        // compare equal.
        if (leftValue != null && rightValue != null)
        {
            return leftValue.equals(rightValue);
        }
        return false;
    }
}
