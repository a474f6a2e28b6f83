/*
 * Read-only view of a filter: its type and its items of type R.
 */
package com.fenvovel.onboard.commons.request.filter;

import java.util.List;

public interface RequestFilter<R>
{
    public FilterType getFilterType();
    public List<R> getFilterItems();
}
