/*
 * Holds one mutable set of place-filter settings: general filters, category-based filters, place
 * ids to include and exclude, and a map from category to excluded ids. It can start empty or copy
 * another PlaceFilterSetting's lists by reference.
 */
package com.fenvovel.onboard.search.places.config;

import com.fenvovel.entity.service.model.v4.PlaceFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * This config file define the searchquery specific filterstring for POI type.
 *
 */
public class PlaceFilterLocalSetting implements PlaceFilterSetting {

    // general place filters, same conditions applied to all place requests
    private List<PlaceFilter> generalPlaceFilterList = new ArrayList<>();
    // category based place filters
    private List<CategoryBasedPlaceFilter> categoryBasedPlaceFilterList = new ArrayList<>();
    // place ids need pass through place filter chain
    private List<String> includePlaceIdList = new ArrayList<>();
    // place ids need exclude from place results
    private List<String> excludePlaceIdList = new ArrayList<>();
    // category and excluded place ids map, <category, filtered Ids>
    private Map<String, List<String>> categoryExcludeMap = new HashMap<>();

    /**
     * All lists and the map start empty, not null.
     */
    public PlaceFilterLocalSetting() {
    }

    // initial this object from another place filter setting
    public PlaceFilterLocalSetting(PlaceFilterSetting globalPlaceFilterSetting) {
        // Shares the source's list references rather than copying them. The category exclude map
        // is not taken over and stays a new empty map. A null or empty general filter list from
        // the source leaves the default empty list in place.
        setExcludePlaceIdList(globalPlaceFilterSetting.getExcludePlaceIdList());
        setIncludePlaceIdList(globalPlaceFilterSetting.getIncludePlaceIdList());
        setCategoryBasedPlaceFilterList(globalPlaceFilterSetting.getCategoryBasedPlaceFilterList());
        setGeneralPlaceFilterList(globalPlaceFilterSetting.getGeneralPlaceFilterList());
    }

    @Override
    public List<PlaceFilter> getGeneralPlaceFilterList() {
        return generalPlaceFilterList;
    }

    /**
     * Null or empty input is ignored and the current list is kept, unlike the other setters, which
     * accept null.
     */
    public void setGeneralPlaceFilterList(final List<PlaceFilter> generalPlaceFilterList) {
        if (CollectionUtils.isNotEmpty(generalPlaceFilterList)) {
            this.generalPlaceFilterList = generalPlaceFilterList;
        }
    }

    @Override
    public List<CategoryBasedPlaceFilter> getCategoryBasedPlaceFilterList() {
        return categoryBasedPlaceFilterList;
    }

    /**
     * Accepts null, so the getter may then return null. equals and hashCode handle that case.
     */
    public void setCategoryBasedPlaceFilterList(final List<CategoryBasedPlaceFilter> categoryBasedPlaceFilterList) {
        this.categoryBasedPlaceFilterList = categoryBasedPlaceFilterList;
    }

    @Override
    public List<String> getIncludePlaceIdList() {
        return includePlaceIdList;
    }

    public void setIncludePlaceIdList(final List<String> includePlaceIdList) {
        this.includePlaceIdList = includePlaceIdList;
    }

    @Override
    public List<String> getExcludePlaceIdList() {
        return excludePlaceIdList;
    }

    public void setExcludePlaceIdList(final List<String> excludePlaceIdList) {
        this.excludePlaceIdList = excludePlaceIdList;
    }

    @Override
    public Map<String, List<String>> getCategoryExcludeMap() {
        return this.categoryExcludeMap;
    }

    /**
     * Stored as given, without copying.
     */
    public void setCategoryExcludeMap(Map<String, List<String>> categoryExcludeMap) {
        this.categoryExcludeMap = categoryExcludeMap;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mixes in four lists in a fixed order. The category exclude map is not part of the hash.
        result = prime * result + ((categoryBasedPlaceFilterList == null) ? 0 : categoryBasedPlaceFilterList.hashCode());
        result = prime * result + ((excludePlaceIdList == null) ? 0 : excludePlaceIdList.hashCode());
        result = prime * result + ((generalPlaceFilterList == null) ? 0 : generalPlaceFilterList.hashCode());
        result = prime * result + ((includePlaceIdList == null) ? 0 : includePlaceIdList.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Compares the same four lists that hashCode uses. Two settings that differ only in their
        // category exclude map are equal.
        final PlaceFilterLocalSetting other = (PlaceFilterLocalSetting) obj;
        if (categoryBasedPlaceFilterList == null) {
            if (other.categoryBasedPlaceFilterList != null)
                return false;
        } else if (!categoryBasedPlaceFilterList.equals(other.categoryBasedPlaceFilterList))
            return false;
        if (excludePlaceIdList == null) {
            if (other.excludePlaceIdList != null)
                return false;
        } else if (!excludePlaceIdList.equals(other.excludePlaceIdList))
            return false;
        if (generalPlaceFilterList == null) {
            if (other.generalPlaceFilterList != null)
                return false;
        } else if (!generalPlaceFilterList.equals(other.generalPlaceFilterList))
            return false;
        if (includePlaceIdList == null) {
            if (other.includePlaceIdList != null)
                return false;
        } else if (!includePlaceIdList.equals(other.includePlaceIdList))
            return false;
        return true;
    }
}
