/*
 * A country filter that pairs an ALLOW or DISALLOW type with a list of country strings, both
 * replaceable through setters. Two filters are equal when their types match and their lists are
 * equal element by element in order, or both lists are null.
 */
package com.fenvovel.onboard.commons.request.filter;

import java.util.List;

public class CountryFilter implements RequestFilter<String>
{
    private FilterType filterType;
    private List<String> items;

    public CountryFilter(FilterType filterType, List<String> items)
    {
        this.filterType = filterType;
        this.items = items;
    }

    @Override
    public FilterType getFilterType()
    {
        return this.filterType;
    }

    public void setFilterType(FilterType filterType)
    {
        this.filterType = filterType;
    }

    @Override
    public List<String> getFilterItems()
    {
        return this.items;
    }

    public void setFilterItems(List<String> items)
    {
        this.items = items;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof CountryFilter)) return false;

        CountryFilter that = (CountryFilter) o;

        if (filterType != that.filterType) return false;
        // Null-safe list comparison: two null lists count as equal, while exactly one null list
        // makes the filters unequal.
        return !(items != null ? !items.equals(that.items) : that.items != null);

    }

    @Override
    public int hashCode()
    {
        // Combines the same two fields as equals with the usual 31 multiplier; keep both methods
        // in step.
        int result = filterType != null ? filterType.hashCode() : 0;
        result = 31 * result + (items != null ? items.hashCode() : 0);
        return result;
    }
}
