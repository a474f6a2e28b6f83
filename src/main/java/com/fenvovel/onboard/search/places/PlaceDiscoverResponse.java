/*
 * Carries the outcome of a place-discover request: a status plus lists of entity categories and
 * brands, each set and read through plain accessors. PlaceDiscoverService names it as the response
 * type of its search flow.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.entity.service.model.v4.EntityBrand;
import com.fenvovel.entity.service.model.v4.EntityCategory;

import java.util.List;

public class PlaceDiscoverResponse {

    /**
     * Null until setStatus is called; a new response holds none of the three enum values.
     */
    private Status status;

    private List<EntityCategory> entityCategoryList;

    private List<EntityBrand> entityBrandList;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public List<EntityCategory> getEntityCategoryList() {
        return entityCategoryList;
    }

    public void setEntityCategoryList(List<EntityCategory> entityCategoryList) {
        this.entityCategoryList = entityCategoryList;
    }

    public List<EntityBrand> getEntityBrandList() {
        return entityBrandList;
    }

    public void setEntityBrandList(List<EntityBrand> entityBrandList) {
        this.entityBrandList = entityBrandList;
    }

    /**
     * Three outcomes, none of which is assigned by default.
     */
    public enum Status {
        SUCCESSFUL,
        FAILED,
        UNKNOWN;
    }
}
