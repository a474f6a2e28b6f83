/*
 * Holds one Gson-mapped rule that ties a list of category ids and a list of countries to a list of
 * PlaceFilter conditions. Equality and hashing compare all three lists by content.
 */
package com.fenvovel.onboard.search.places.config;

import com.google.gson.annotations.SerializedName;
import com.fenvovel.entity.service.model.v4.PlaceFilter;

import java.util.ArrayList;
import java.util.List;

public class CategoryBasedPlaceFilter {

    /**
     * JSON keys are "cat_Ids", "place_filters" and "country_list". The empty-list initialisers are
     * replaced by whatever the constructor receives, null included.
     */
    @SerializedName("cat_Ids")
    private List<String> catIdList = new ArrayList<>();
    @SerializedName("place_filters")
    private List<PlaceFilter> placeFilterList = new ArrayList<>();
    @SerializedName("country_list")
    private List<String> countryList = new ArrayList<>();

    /**
     * Stores the given list references without copying, so later changes made through those lists
     * show up here.
     */
    public CategoryBasedPlaceFilter(List<String> catIdList, List<PlaceFilter> placeFilterList,List<String> countryList){
        this.catIdList = catIdList;
        this.placeFilterList = placeFilterList;
        this.countryList = countryList;
    }

    /**
     * @return category id list
     */
    public List<String> getCatIdList() {
        return catIdList;
    }

    /**
     * @param catIdList category id list
     */
    public void setCatIdList(List<String> catIdList) {
        this.catIdList = catIdList;
    }
    /**
     * @return place filter
     */
    public List<PlaceFilter> getPlaceFilterList() {
        return placeFilterList;
    }

    /**
     * @param placeFilterList filter of place
     */
    public void setPlaceFilterList(List<PlaceFilter> placeFilterList) {
        this.placeFilterList = placeFilterList;
    }

    public List<String> getCountryList() {
        return countryList;
    }

    public void setCountryList(List<String> countryList) {
        this.countryList = countryList;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The category and country hashes are added before multiplying, so with hashes a and b the
        // result is 31 + a + b, and swapping the two lists gives the same hash. This is consistent
        // with equals, which compares all three lists.
        result = prime * result + ((catIdList == null) ? 0 : catIdList.hashCode())
                + ((countryList == null) ? 0 : countryList.hashCode());
        result = prime * result + ((placeFilterList == null) ? 0 : placeFilterList.hashCode());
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
        // Exact class match is required, so subclass instances never compare equal. Lists compare
        // element by element in order, and a null list equals only a null list.
        CategoryBasedPlaceFilter other = (CategoryBasedPlaceFilter) obj;
        if (catIdList == null) {
            if (other.catIdList != null)
                return false;
        } else if (!catIdList.equals(other.catIdList))
            return false;
        if (countryList == null) {
            if (other.countryList != null)
                return false;
        } else if (!countryList.equals(other.countryList))
            return false;
        if (placeFilterList == null) {
            if (other.placeFilterList != null)
                return false;
        } else if (!placeFilterList.equals(other.placeFilterList))
            return false;
        return true;
    }
}
