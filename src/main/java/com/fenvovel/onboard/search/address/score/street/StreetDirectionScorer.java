/*
 * Scores how well the prefix and suffix directions of two streets agree. calculateScore puts each
 * street into a prefix state and a suffix state. The prefix state is none, one, or one that the
 * re-standardized body also carries; the suffix state is none or present. It builds a four-part
 * key of query-side states followed by candidate-side states and looks up a strategy in a static
 * table filled once at class load. The chosen ComponentScorer computes the score from the same
 * country, language and streets. A combination absent from the table scores 0.
 */
package com.fenvovel.onboard.search.address.score.street;

import static com.fenvovel.onboard.search.address.score.street.StreetScoreComponent.PD_DOUBLE;
import static com.fenvovel.onboard.search.address.score.street.StreetScoreComponent.PD_NO;
import static com.fenvovel.onboard.search.address.score.street.StreetScoreComponent.PD_YES;
import static com.fenvovel.onboard.search.address.score.street.StreetScoreComponent.SD_NO;
import static com.fenvovel.onboard.search.address.score.street.StreetScoreComponent.SD_YES;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>StreetDirectionScorer</code> compares the two streets' direction, and calculates their
 * matching score based on their direction combination.
 *
 */
public class StreetDirectionScorer
{
    /** all possible strategies corresponding to street direction combinations */
    private static Map<StreetComponentMatchPair, ComponentScorer> factorMap = new HashMap<StreetComponentMatchPair, ComponentScorer>();
    /**
     * Five rows of five entries, one row per query-side state pair. PD_DOUBLE is listed only
     * together with SD_NO, so a street classified PD_DOUBLE that also has a suffix direction has
     * no listed combination.
     */
    static
    {
        factorMap.put(new StreetComponentMatchPair(PD_DOUBLE, SD_NO, PD_DOUBLE, SD_NO), new DPD2DPDScorer());
        // Combinations without a dedicated scorer class get a plain ComponentScorer built from one
        // number. The table is not symmetric: this entry uses 0.25f while the reverse pairing uses
        // 0.24f, so the query and candidate sides must not be swapped.
        factorMap.put(new StreetComponentMatchPair(PD_DOUBLE, SD_NO, PD_NO, SD_NO), new ComponentScorer(0.25f));
        // Single-argument scorers receive the direction kind present on the side that has only one
        // direction.
        factorMap.put(new StreetComponentMatchPair(PD_DOUBLE, SD_NO, PD_NO, SD_YES), new DPD2SDScorer(
                StreetScoreComponent.SD_YES));
        factorMap.put(new StreetComponentMatchPair(PD_DOUBLE, SD_NO, PD_YES, SD_NO), new DPD2SDScorer(
                StreetScoreComponent.PD_YES));
        factorMap.put(new StreetComponentMatchPair(PD_DOUBLE, SD_NO, PD_YES, SD_YES), new DPD2DDScorer());
        
        factorMap.put(new StreetComponentMatchPair(PD_NO, SD_NO, PD_DOUBLE, SD_NO), new ComponentScorer(0.24f));
        // Neither street has any direction; this is the only plain entry built with 1.0f.
        factorMap.put(new StreetComponentMatchPair(PD_NO, SD_NO, PD_NO, SD_NO), new ComponentScorer(1.0f));
        factorMap.put(new StreetComponentMatchPair(PD_NO, SD_NO, PD_NO, SD_YES), new ComponentScorer(0.3f));
        factorMap.put(new StreetComponentMatchPair(PD_NO, SD_NO, PD_YES, SD_NO), new ComponentScorer(0.3f));
        factorMap.put(new StreetComponentMatchPair(PD_NO, SD_NO, PD_YES, SD_YES), new ComponentScorer(0.25f));
        
        factorMap.put(new StreetComponentMatchPair(PD_NO, SD_YES, PD_DOUBLE, SD_NO), new SD2DPDScorer(
                StreetScoreComponent.SD_YES));
        factorMap.put(new StreetComponentMatchPair(PD_NO, SD_YES, PD_NO, SD_NO), new ComponentScorer(0.3f));
        // When both sides carry exactly one direction, SD2SDScorer receives the query side's
        // direction kind first and the candidate side's second.
        factorMap.put(new StreetComponentMatchPair(PD_NO, SD_YES, PD_NO, SD_YES), new SD2SDScorer(
                StreetScoreComponent.SD_YES, StreetScoreComponent.SD_YES));
        factorMap.put(new StreetComponentMatchPair(PD_NO, SD_YES, PD_YES, SD_NO), new SD2SDScorer(
                StreetScoreComponent.SD_YES, StreetScoreComponent.PD_YES));
        factorMap.put(new StreetComponentMatchPair(PD_NO, SD_YES, PD_YES, SD_YES), new SD2DDScorer(
                StreetScoreComponent.SD_YES));
        
        factorMap.put(new StreetComponentMatchPair(PD_YES, SD_NO, PD_DOUBLE, SD_NO), new SD2DPDScorer(
                StreetScoreComponent.PD_YES));
        factorMap.put(new StreetComponentMatchPair(PD_YES, SD_NO, PD_NO, SD_NO), new ComponentScorer(0.3f));
        factorMap.put(new StreetComponentMatchPair(PD_YES, SD_NO, PD_NO, SD_YES), new SD2SDScorer(
                StreetScoreComponent.PD_YES, StreetScoreComponent.SD_YES));
        factorMap.put(new StreetComponentMatchPair(PD_YES, SD_NO, PD_YES, SD_NO), new SD2SDScorer(
                StreetScoreComponent.PD_YES, StreetScoreComponent.PD_YES));
        factorMap.put(new StreetComponentMatchPair(PD_YES, SD_NO, PD_YES, SD_YES), new SD2DDScorer(
                StreetScoreComponent.PD_YES));
        
        factorMap.put(new StreetComponentMatchPair(PD_YES, SD_YES, PD_DOUBLE, SD_NO), new DD2DPDScorer());
        factorMap.put(new StreetComponentMatchPair(PD_YES, SD_YES, PD_NO, SD_NO), new ComponentScorer(0.2f));
        factorMap.put(new StreetComponentMatchPair(PD_YES, SD_YES, PD_NO, SD_YES), new DD2SDScorer(
                StreetScoreComponent.SD_YES));
        factorMap.put(new StreetComponentMatchPair(PD_YES, SD_YES, PD_YES, SD_NO), new DD2SDScorer(
                StreetScoreComponent.PD_YES));
        factorMap.put(new StreetComponentMatchPair(PD_YES, SD_YES, PD_YES, SD_YES), new DD2DDScorer());
    }
    
    /**
     * Calculates the score of the two streets' comparing prefix-direction & suffix-direction part.
     * <p>
     * The calculation strategy is defined by the prefix-direction number and suffix direction
     * existing in each address part.
     * </p>
     *
     * @return the comparing score between this part's street and the other address part's street,
     *         or 0 if no strategy is defined for the direction combination
     */
    public float calculateScore(ACCountry country, ACLanguage language, Street streetInQuery, Street streetNeedScore)
    {
        // All four classifications are computed before the lookup; the prefix ones may consult the
        // standardization cache.
        StreetScoreComponent cmpStConQuery = parsePrefixDirection(country, language, streetInQuery);
        StreetScoreComponent cmpStSufQuery = parseSuffixDirection(country, language, streetInQuery);
        StreetScoreComponent cmpStConNeedScore = parsePrefixDirection(country, language, streetNeedScore);
        StreetScoreComponent cmpStSufNeedScore = parseSuffixDirection(country, language, streetNeedScore);
        
        // Key order is query prefix, query suffix, candidate prefix, candidate suffix, matching
        // the order used when filling the static table.
        StreetComponentMatchPair matchPair = new StreetComponentMatchPair(cmpStConQuery, cmpStSufQuery, cmpStConNeedScore, cmpStSufNeedScore);
        ComponentScorer scoreFactor = factorMap.get(matchPair);
        // A combination with no strategy yields 0 rather than an exception.
        if (scoreFactor == null)
            return 0.0f;
        else
            return scoreFactor.calcScore(country, language, streetInQuery, streetNeedScore);
    }
    
    /**
     * Parses the prefix direction component out from the street
     */
    private StreetScoreComponent parsePrefixDirection(ACCountry country, ACLanguage language, Street street)
    {
        // prefix-direction number 0
        if (street.getPrefixDirection().isEmpty())
        {
            // An empty prefix direction returns here, so the cache lookup below runs only for
            // streets that have one.
            return StreetScoreComponent.PD_NO;
        }
        // the standardized street body also carries a prefix direction
        else if (street.getBody().indexOf(" ") > 0 && !StdCacheManager.getRegionCache(country, language).getStdStreet(street.getBody(), street.isRouteNumber()).getPrefixDirection().isEmpty())
        {
            // Reached when the body has a space after its first character and standardizing that
            // body again yields its own non-empty prefix direction. The street's route-number flag
            // is passed to that standardization.
            return StreetScoreComponent.PD_DOUBLE;
        }
        else
        {
            // otherwise
            return StreetScoreComponent.PD_YES;
        }
    }
    
    /**
     * Parses the suffix direction component out from the street
     */
    private StreetScoreComponent parseSuffixDirection(ACCountry country, ACLanguage language, Street street)
    {
        // Only emptiness matters: any non-empty suffix direction counts as SD_YES, whatever its
        // value.
        if (street.getSuffixDirection().isEmpty())
        {
            return StreetScoreComponent.SD_NO;
        }
        else
        {
            return StreetScoreComponent.SD_YES;
        }
    }
}
