/*
 * Mutable holder for two percentages, an occurrence share and a prefix share, with a readable
 * toString. The readers here return the class of the same name from the mining.type package rather
 * than this one.
 */
package com.fenvovel.search.knowledge.mining.reader;

public class StreetMiningResult
{

    private double occurencePercentage;
    private double prefixPercentage;

    public StreetMiningResult(double occurencePercentage, double prefixPercentage)
    {
        this.occurencePercentage = occurencePercentage;
        this.prefixPercentage = prefixPercentage;
    }

    public double getOccurencePercentage()
    {
        return occurencePercentage;
    }

    public void setOccurencePercentage(double occurencePercentage)
    {
        this.occurencePercentage = occurencePercentage;
    }

    public double getPrefixPercentage()
    {
        return prefixPercentage;
    }

    public void setPrefixPercentage(double prefixPercentage)
    {
        this.prefixPercentage = prefixPercentage;
    }

    /**
     * Produces output such as "StreetMiningResult [occurencePercentage=25.0,
     * prefixPercentage=33.333]".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("StreetMiningResult [");
        builder.append("occurencePercentage=")
                .append(occurencePercentage)
                .append(", ");
        builder.append("prefixPercentage=")
                .append(prefixPercentage);
        builder.append("]");
        return builder.toString();
    }
    
}
