/*
 * Holds a filter type enum, two nullable Double values and an operator enum, each mapped by Gson
 * to a snake_case JSON key. The enums are read by constant name, so the JSON carries INCLUDE or
 * EXCLUDE and AND or OR.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;

public class PlaceFilter {
    @SerializedName("place_filter_type")
    private PlaceFilterType placeFilterType;

    @SerializedName("existence_score")
    private Double existenceScore;

    @SerializedName("place_rank")
    private Double placeRank;

    public PlaceFilterType getPlaceFilterType() {
        return placeFilterType;
    }

    public void setPlaceFilterType(PlaceFilterType placeFilterType) {
        this.placeFilterType = placeFilterType;
    }

    public Double getExistenceScore() {
        return existenceScore;
    }

    public void setExistenceScore(Double existenceScore) {
        this.existenceScore = existenceScore;
    }

    public Double getPlaceRank() {
        return placeRank;
    }

    public void setPlaceRank(Double placeRank) {
        this.placeRank = placeRank;
    }

    @SerializedName("place_filter_operator")
    private PlaceFilterOperator placeFilterOperator;

    /**
     * The accessors are named getplaceFilterOperator and setplaceFilterOperator, with a lower-case
     * p. Gson reads the field itself, so these names do not change the JSON.
     */
    public PlaceFilterOperator getplaceFilterOperator() {
        return placeFilterOperator;
    }

    public void setplaceFilterOperator(PlaceFilterOperator placeFilterOperator) {
        this.placeFilterOperator = placeFilterOperator;
    }
}
