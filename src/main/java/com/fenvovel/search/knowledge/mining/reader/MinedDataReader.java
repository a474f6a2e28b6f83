/*
 * Query contract for one country's mined data: street and prefix statistics for an alias, and
 * whether any street data was loaded.
 */
package com.fenvovel.search.knowledge.mining.reader;

import com.fenvovel.search.knowledge.mining.type.PrefixMiningResult;

public interface MinedDataReader
{

    /**
     * Returns the StreetMiningResult from the mining.type package, not the class of the same name
     * in this package.
     */
    public com.fenvovel.search.knowledge.mining.type.StreetMiningResult getStreetMiningResult(String lowerCaseAlias);

    public StreetPrefixMiningResult getStreetPrefixMiningResult(String alias);
    
    public PrefixMiningResult getPrefixMiningResult(String lowerCaseAlias);
 
    public boolean hasStreetPrefixMiningData();
   
}
