/*
 * Pairs an allow or disallow FilterType with a list of country items. It has no setters, but the
 * constructor stores the list it is given by reference, so whoever built that list, such as
 * AreaFilter.getCountryFilter, can still change its contents.
 */
package com.fenvovel.entity.service.model.common.policy;

import java.util.ArrayList;
import java.util.List;

/**
 * Data object representation of country filters.
 */

public class CountryFilter {
    private FilterType filterType;

    private List<String> items = new ArrayList();

    public CountryFilter(FilterType filterType, List<String> items) {
        this.filterType = filterType;
        this.items = items;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public List<String> getFilterItems() {
        return items;
    }

    /**
     * Two filters are equal when their types match and their lists hold the same items in the same
     * order; hashCode combines the same two fields, so equal filters hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof CountryFilter)) {
            return false;
        }

        CountryFilter oFilter = (CountryFilter) obj;

        if (this.filterType != oFilter.filterType) {
            return false;
        }

        if (this.items != null ? !this.items.equals(oFilter.items) : oFilter.items != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = filterType != null ? filterType.hashCode() : 0;
        result = 31 * result + (items != null ? items.hashCode() : 0);
        return result;
    }
}
