/*
 * Keeps one relevance score per ranking feature in a map; a feature that was never set reads back
 * as zero, and toString lists the stored feature and score pairs.
 */
package com.fenvovel.onboard.commons.datatypes;

import java.util.HashMap;
import java.util.Map;

public class PlaceRelevanceScore {

    public enum PlaceRelevanceFeature{
        NameScore,
        Distance,
        Popularity,
        NameDistanceScore,
        AddressMatchingScore,
        BrandDiversityScore,
        CategoryDiversityScore,
        ContextScore,
        PersonalizationScore,
        PersonalizedCategoryScore,
        PersonalizedBrandScore,
        PersonalizedPoiScore,
        SemanticScore,
        LocalBoostScore,
        categoryContextScore,
        SemanticNameScore, 
        OpenHours,
        CategoryAdjustScore,
        CountryScore,
    }

    /**
     * Holds at most one score per feature, so setting a feature again replaces its earlier score.
     */
    private Map<PlaceRelevanceFeature, Double> featureScores = new HashMap<PlaceRelevanceFeature, Double>();

    public void setScore(PlaceRelevanceFeature feature, Double score) {
        featureScores.put(feature, score);
    }

    /**
     * A missing feature and a feature stored with a null score both return 0.0, so callers never
     * get null.
     */
    public Double getScore(PlaceRelevanceFeature feature) {
        Double score = featureScores.get(feature);
        return score == null ? 0D : score;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Pairs come out in HashMap iteration order, not enum order, and every pair ends with a
        // comma; for example, NameScore 0.5 alone gives "NameScore=0.5,".
        for (PlaceRelevanceFeature feature : featureScores.keySet()) {
            sb.append(feature).append("=").append(featureScores.get(feature)).append(",");
        }
        return sb.toString();
    }
}
