/*
 * Stores one optional Double per ranking feature in a map, so a feature that was never set reads
 * back as null.
 */
package com.fenvovel.onboard.commons.datatypes;

import java.util.HashMap;
import java.util.Map;

public class PlaceRelevanceScore {
    public enum PlaceRelevanceFeature {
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
    }

    private Map<PlaceRelevanceFeature, Double> featureScores = new HashMap<>();

    /**
     * Writing the same feature again replaces its earlier value.
     */
    public void setScore(PlaceRelevanceFeature feature, Double value) {
        this.featureScores.put(feature, value);
    }

    public Double getScore(PlaceRelevanceFeature feature) {
        return this.featureScores.get(feature);
    }

    /**
     * Follows HashMap iteration order, which is not the declaration order, and keeps a trailing
     * comma, e.g. "NameScore=0.8,". With no scores set it returns an empty string.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (PlaceRelevanceFeature feature : this.featureScores.keySet()) {
            sb.append(feature).append("=")
                    .append(this.featureScores.get(feature))
                    .append(",");
        }
        return sb.toString();
    }
}
