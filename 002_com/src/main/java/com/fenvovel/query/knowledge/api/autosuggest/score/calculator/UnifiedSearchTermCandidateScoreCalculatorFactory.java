package com.fenvovel.query.knowledge.api.autosuggest.score.calculator;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;

public class UnifiedSearchTermCandidateScoreCalculatorFactory {

    /**
     * Shared across callers and overwritten on every call with the calculator just chosen.
     */
    private static  AbstractUnifiedSearchTermCandidateScoreCalculator candidateScoreCalculator = null;

    /**
     * With no country, the current region alone decides; otherwise only the first country is
     * checked, and a mismatch falls back to the default.
     */
    public static AbstractUnifiedSearchTermCandidateScoreCalculator getInstance(final ACCountry... country)
    {
        boolean flag=(null!=country && country.length>0);
        AbstractUnifiedSearchTermCandidateScoreCalculator calculator;
        if(Region.CN.equals(Region.getCurrentRegion()) && (!flag || ACCountry.CHINA.equals(country[0])))
        {
            calculator= CNUnifiedSearchTermCandidateScoreCalculator.getInstance();
        }
        else if(Region.SEA.equals(Region.getCurrentRegion()) && (!flag || ACCountry.THAILAND.equals(country[0])))
        {
            calculator=THUnifiedSearchTermCandidateScoreCalculator.getInstance();
        } else{
            calculator=DefaultUnifiedSearchTermCandidateScoreCalculator.getInstance();
        }
        candidateScoreCalculator=calculator;
        return calculator;

    }
}
