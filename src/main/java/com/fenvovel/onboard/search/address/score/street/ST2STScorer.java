/*
 * Scores one street component of the query street against one component of the candidate street,
 * scaled by a position factor given at construction. calcScore pulls each side's string through
 * the inherited getComponentStr. Identical strings earn the full factor. Otherwise a fixed
 * fallback is chosen from the representation strings of the two components.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;

import java.util.HashMap;
import java.util.Map;

public class ST2STScorer
    extends ComponentScorer
{
    /** default scores keyed by the two components' representation strings */
    private static Map<String, Float> defaultScoreMap = new HashMap<String, Float>();
    private StreetScoreComponent component1 = null;
    private StreetScoreComponent component2 = null;
    static
    {
        // Keys put the query-side label first and the candidate-side label second. Prefix and
        // suffix kinds share labels, so PT_WEAK against ST_STRONG also reads WEAK_STRONG.
        defaultScoreMap.put("STRONG_STRONG", 0.25f);
        defaultScoreMap.put("STRONG_WEAK", 0.22f);
        defaultScoreMap.put("WEAK_STRONG", 0.1f);
        defaultScoreMap.put("WEAK_WEAK", 0.02f);
    }
    
    public ST2STScorer(StreetScoreComponent component1, StreetScoreComponent component2, float factor)
    {
        this.component1 = component1;
        this.component2 = component2;
        this.positionFactor = factor;
    }
    
    @Override
    public float calcScore(ACCountry country, ACLanguage language, Street streetInQuery, Street streetNeedScore)
    {
        String body1 = getComponentStr(component1, streetInQuery);
        String body2 = getComponentStr(component2, streetNeedScore);
        if (body1.equals(body2))
        {
            return 1.0f * positionFactor;
        }
        // Example: component1 ST_WEAK and component2 PT_STRONG give the key WEAK_STRONG, so with
        // factor 0.5 the score is 0.1 × 0.5 = 0.05. Keys such as MISS_STRONG have no entry and
        // score 0.
        String key = component1.getRepString() + '_' + component2.getRepString();
        Float defaultScoreFactor = defaultScoreMap.get(key);
        // The chosen value is stored in the inherited defaultScore field, which each call
        // overwrites.
        if (defaultScoreFactor == null)
        {
            defaultScore = 0.0f;
        }
        else
        {
            defaultScore = defaultScoreFactor;
        }
        return defaultScore * positionFactor;
    }
    
}
