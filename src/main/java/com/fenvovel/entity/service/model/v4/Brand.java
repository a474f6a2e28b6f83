/*
 * Holds a brand's id and name as strings, bound to the snake_case keys brand_id and brand_name.
 * Connector uses it for the charger brand, and EntityBrand wraps it.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;

public class Brand {
    @SerializedName("brand_id")
    private String brandId;

    @SerializedName("brand_name")
    private String brandName;

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }
}
