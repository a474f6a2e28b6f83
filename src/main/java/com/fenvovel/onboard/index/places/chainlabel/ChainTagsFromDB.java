/*
 * Loads chain names and aliases from the database into a map from chain ID to alias set. Every
 * name is expanded into normalized variants, and each original term's chain ID is recorded in the
 * caller's labelIdMap. Chains are read before aliases, so the chain IDs already found can filter
 * the alias query, and each chain's own names come first in its set.
 */
package com.fenvovel.onboard.index.places.chainlabel;

import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.onboard.commons.analyzers.preprocess.AutoSuggestSpecialCharacterPreprocessor;
import com.fenvovel.onboard.commons.utils.SearchTermNormalizationHelper;
import com.fenvovel.query.knowledge.diacritic.DiacriticsHelper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ChainTagsFromDB
{
    public static Map<String, LinkedHashSet<ChainAlias>> readChainDB(Map<String, String>labelIdMap, GlobalNaming.ProductKey product, String schema) throws ClassNotFoundException, SQLException
    {
        Map<String, LinkedHashSet<ChainAlias>> chainIdsFromDB = new HashMap<>();
        String productStr = product.name();
        // The product name up to its first underscore is passed as the region; for example,
        // "AB_CD" becomes "AB". A name without an underscore is used whole.
        int ind = productStr.indexOf('_');
        if (ind >= 0)
        {
            productStr = productStr.substring(0, ind);
        }
        
        processChainAlias(chainIdsFromDB,labelIdMap,DBAccessor.getChains(productStr, schema));
        processChainAlias(chainIdsFromDB,labelIdMap,DBAccessor.getChainAlias(productStr, schema, chainIdsFromDB.keySet()));
        
        System.out.println("Size of chainIdsFromDB= " + chainIdsFromDB.size());
        return chainIdsFromDB;
    }
    
    /**
     * 
     * @param chainIdsFromDB   will be updated
     * @param labelIdMap       will be updated with alias term to chain id
     * @param result           aliases per chain id
     */
    public static void processChainAlias(Map<String, LinkedHashSet<ChainAlias>> chainIdsFromDB, Map<String, String>labelIdMap, Map<String, List<ChainAlias>> result)
    {
        for(Map.Entry<String, List<ChainAlias>> aliaEntry : result.entrySet())
        {
            // An existing set for the chain ID is extended rather than replaced, so aliases are
            // appended after the names read earlier.
            LinkedHashSet<ChainAlias> aliasSet = chainIdsFromDB.get(aliaEntry.getKey());
            if(aliasSet == null)
            {
                aliasSet = new LinkedHashSet<ChainAlias>();
            }
            
            for(ChainAlias chainAlias : aliaEntry.getValue())
            {
                labelIdMap.put(chainAlias.term, aliaEntry.getKey());// alias term -> chain id
                // A variant equal to an alias already in the set is dropped, so the first entry
                // keeps its isPreferred flag. Every variant added here is non-preferred.
                aliasSet.add(chainAlias);
                
                aliasSet.add(new ChainAlias(SearchTermNormalizationHelper.removePunc(chainAlias.term), chainAlias.language, false));
                aliasSet.add(new ChainAlias(DiacriticsHelper.getInstance().normalizeName(chainAlias.term, chainAlias.language), chainAlias.language, false));
                
                for(String spName : new AutoSuggestSpecialCharacterPreprocessor().preprocess(chainAlias.term))
                {
                    aliasSet.add(new ChainAlias(spName, chainAlias.language, false));
                    aliasSet.add(new ChainAlias(SearchTermNormalizationHelper.removePunc(spName), chainAlias.language, false));
                }
            }
            
            chainIdsFromDB.put(aliaEntry.getKey(), aliasSet);
        }
    }
}
