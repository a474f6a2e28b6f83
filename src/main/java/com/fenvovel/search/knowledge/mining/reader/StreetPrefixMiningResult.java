/*
 * Mutable holder for the single percentage that StreetDataReader.getStreetPrefixMiningResult
 * computes: the share of all street counts that comes from prefix-flagged streets under types
 * matching an alias.
 */
package com.fenvovel.search.knowledge.mining.reader;

public class StreetPrefixMiningResult
{

    private double occurencePercentage;
    
    public StreetPrefixMiningResult(double occurencePercentage)
    {
        this.occurencePercentage = occurencePercentage;
    }

    public double getOccurencePercentage()
    {
        return occurencePercentage;
    }

    public void setOccurencePercentage(double occurencePercentage)
    {
        this.occurencePercentage = occurencePercentage;
    }

    @Override
    public String toString()
    {
        return "StreetPrefixMiningResult [occurencePercentage=" + occurencePercentage + "]";
    }
}
