/*
 * Holds two corner points under the bottom_left and top_right keys; either corner may be null.
 */
package com.fenvovel.entity.service.model.common;

import com.google.gson.annotations.SerializedName;

/**
 * A rectangle given by its bottom-left and top-right corners; its text form is "lat,lon,lat,lon".
 */
public class BoundingBox {
    @SerializedName("bottom_left")
    private GeoPoint bottomLeft;

    @SerializedName("top_right")
    private GeoPoint topRight;

    public GeoPoint getBottomLeft() {
        return bottomLeft;
    }

    public void setBottomLeft(GeoPoint bottomLeft) {
        this.bottomLeft = bottomLeft;
    }

    public GeoPoint getTopRight() {
        return topRight;
    }

    public void setTopRight(GeoPoint topRight) {
        this.topRight = topRight;
    }

    @Override
    public String toString() {
        // Joins the two GeoPoint texts, e.g. (1.5,2.0) and (3.0,4.5) give "1.5,2.0,3.0,4.5"; a
        // null corner prints as "null".
        return bottomLeft + "," + topRight;
    }
}
