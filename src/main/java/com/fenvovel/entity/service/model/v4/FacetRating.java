/*
 * Holds a nullable Double, mapped by Gson to the JSON key average_rating; it stays null when
 * absent from the JSON or never set.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;

public class FacetRating {
    @SerializedName("average_rating")
    private Double averageRating;

    public Double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(Double averageRating) {
        this.averageRating = averageRating;
    }
}
