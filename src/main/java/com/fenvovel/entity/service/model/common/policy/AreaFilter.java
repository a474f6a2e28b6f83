/*
 * Describes an allow or disallow filter over country codes and state areas, with a helper that
 * turns the country part into a CountryFilter. Both lists start empty, but the setters and the
 * two-argument constructor may replace them with null. For that reason, every method here that
 * reads or adds to a list checks it for null first.
 */
package com.fenvovel.entity.service.model.common.policy;

import java.util.ArrayList;
import java.util.List;

public class AreaFilter {

    private FilterType filterType;

    private List<String> countryAreas = new ArrayList();

    private List<StateArea> stateAreas = new ArrayList();

    public AreaFilter(){}

    public AreaFilter(FilterType filterType){
        this.filterType = filterType;
    }

    public AreaFilter(FilterType filterType, List<String> countryAreas){
        this.filterType = filterType;
        this.countryAreas = countryAreas;
    }

    /**
     * Returns true only when a filter type is set and at least one list has an entry. For example,
     * ALLOW with countries ["USA"] gives true, while ALLOW with both lists empty, or a null type
     * with countries, gives false.
     */
    public boolean isNotEmpty(){
        if (filterType == null){
            return false;
        }

        if ((countryAreas == null || countryAreas.size() <= 0) &&
                (stateAreas == null || stateAreas.size() <= 0)) {
            return false;
        }

        return true;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
    }

    public List<String> getCountryAreas() {
        return countryAreas;
    }

    public void setCountryAreas(List<String> countryAreas) {
        this.countryAreas = countryAreas;
    }

    public void addCountryArea(String iso3CountryCode){
        if (null == countryAreas){
            countryAreas = new ArrayList<>();
        }

        countryAreas.add(iso3CountryCode);
    }

    public List<StateArea> getStateAreas() {
        return stateAreas;
    }

    public void setStateAreas(List<StateArea> stateAreas) {
        this.stateAreas = stateAreas;
    }

    public void addStateArea(StateArea area){
        if (null == stateAreas){
            stateAreas = new ArrayList<>();
        }

        stateAreas.add(area);
    }

    /**
     * Returns null when there are no country areas, and ignores stateAreas. The new CountryFilter
     * shares this object's list, so later addCountryArea calls also change that filter's items.
     */
    public CountryFilter getCountryFilter(){
        CountryFilter countryFilter = null;

        if (countryAreas != null && countryAreas.size() > 0){
            countryFilter = new CountryFilter(filterType, countryAreas);
        }

        return countryFilter;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof AreaFilter)) {
            return false;
        }

        AreaFilter oFilter = (AreaFilter) obj;

        if (this.filterType != oFilter.filterType) {
            return false;
        }

        // List.equals is order-sensitive, and a null list never equals an empty one, even though
        // isNotEmpty treats both as empty.
        if (this.countryAreas != null ? !this.countryAreas.equals(oFilter.countryAreas) : oFilter.countryAreas != null) {
            return false;
        }

        if (this.stateAreas != null ? !this.stateAreas.equals(oFilter.stateAreas) : oFilter.stateAreas != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares. With a null type and two empty lists it
        // gives 31*(31*0+1)+1 = 32, since an empty ArrayList hashes to 1.
        int result = filterType != null ? filterType.hashCode() : 0;
        result = 31 * result + (countryAreas != null ? countryAreas.hashCode() : 0);
        result = 31 * result + (stateAreas != null ? stateAreas.hashCode() : 0);
        return result;
    }

    
}
