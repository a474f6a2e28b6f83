/*
 * Scores a query street against a candidate street by their prefix and suffix type components.
 * These are fixed at construction as p1/s1 for the query side and p2/s2 for the candidate side.
 * calcScore first compares the component strings it extracts. When they differ, it compares which
 * component constants were configured and returns a fixed partial score from a ranked cascade.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;

/**
 * <code>STD2STDScorer</code> scores two streets by their prefix and suffix type components.
 */
public class STD2STDScorer
    extends ComponentScorer
{
    private StreetScoreComponent p1 = null;
    private StreetScoreComponent p2 = null;
    private StreetScoreComponent s1 = null;
    private StreetScoreComponent s2 = null;
    
    /**
     * Arguments arrive as query prefix, query suffix, candidate prefix, candidate suffix, which is
     * not the field order.
     */
    public STD2STDScorer(StreetScoreComponent p1, StreetScoreComponent s1, StreetScoreComponent p2, StreetScoreComponent s2)
    {
        this.p1 = p1;
        this.s1 = s1;
        this.p2 = p2;
        this.s2 = s2;
    }
    
    @Override
    public float calcScore(ACCountry country, ACLanguage language, Street streetInQuery, Street streetNeedScore)
    {
        String p1Str = getComponentStr(p1, streetInQuery);
        String p2Str = getComponentStr(p2, streetNeedScore);
        String s1Str = getComponentStr(s1, streetInQuery);
        String s2Str = getComponentStr(s2, streetNeedScore);
        // If either string differs, the branches below test the constants in order, so when both
        // prefix and suffix constants match, the prefix branch decides. Example: p1 = p2 =
        // PT_STRONG with s1 = s2 = ST_MISS returns 0.48.
        if (p1Str.equals(p2Str) && s1Str.equals(s2Str))
        {
            return 1.0f;
        }
        else if (p1.equals(p2))
        {
            if (s1 == StreetScoreComponent.ST_MISS)
            {
                return 0.48f;
            }
            else if (s2 == StreetScoreComponent.ST_MISS)
            {
                return 0.46f;
            }
            else
            {
                return 0.12f;
            }
        }
        else if (s1.equals(s2))
        {
            if (p1 == StreetScoreComponent.PT_MISS)
            {
                return 0.49f;
            }
            else if (p2 == StreetScoreComponent.PT_MISS)
            {
                return 0.47f;
            }
            else
            {
                return 0.13f;
            }
            
        }
        else if (p1.equals(s2) && p2.equals(s1))
        {
            // This is the crossed case, where a prefix constant on one side equals the suffix
            // constant on the other. Both crossings together score 0.26; a single crossing scores
            // 0.16 or 0.15 below.
            return 0.26f;
        }
        else if (p1.equals(s2))
        {
            return 0.16f;
        }
        else if (p2.equals(s1))
        {
            return 0.15f;
        }
        return 0.0f;
    }
}
