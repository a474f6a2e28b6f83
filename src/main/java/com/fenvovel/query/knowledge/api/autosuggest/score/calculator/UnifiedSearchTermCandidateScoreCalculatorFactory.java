/*
 * Chooses the calculator from the current region and an optional country. CN region yields the
 * China calculator and SEA region the Thailand one, each only when no country is passed or the
 * first one is China or Thailand respectively. Every other case gets the default.
 */
package com.fenvovel.query.knowledge.api.autosuggest.score.calculator;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;

public class UnifiedSearchTermCandidateScoreCalculatorFactory {

    public static AbstractUnifiedSearchTermCandidateScoreCalculator getInstance(final ACCountry... country)
    {
        boolean flag=(null!=country && country.length>0);
        // The empty-argument check comes first, so country[0] is read only when at least one
        // country was passed.
        if(Region.CN.equals(Region.getCurrentRegion()) && (!flag || ACCountry.CHINA.equals(country[0])))
        {
            return CNUnifiedSearchTermCandidateScoreCalculator.getInstance();
        }
        else if(Region.SEA.equals(Region.getCurrentRegion()) && (!flag || ACCountry.THAILAND.equals(country[0])))
        {
            return THUnifiedSearchTermCandidateScoreCalculator.getInstance();
        } else{
            return DefaultUnifiedSearchTermCandidateScoreCalculator.getInstance();
        }

    }
}
