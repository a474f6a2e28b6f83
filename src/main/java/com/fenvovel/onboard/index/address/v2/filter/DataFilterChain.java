/*
 * Runs registered filters in insertion order on one value, so each filter sees the changes made by
 * earlier ones.
 */
package com.fenvovel.onboard.index.address.v2.filter;

import com.fenvovel.onboard.index.address.v2.IndexingContext;

import java.util.ArrayList;
import java.util.List;

public class DataFilterChain<D> implements DataFilter<D> {

    private List<DataFilter> filters = new ArrayList<>();

    public DataFilterChain addFilter(DataFilter filter) {
        // Returns the chain itself, so calls can be chained as addFilter(a).addFilter(b).
        filters.add(filter);
        return this;
    }

    @Override
    public void updateInputValue(D value, IndexingContext context) {
        // An empty chain or a null value does nothing, so filters never receive null.
        if (filters.size() == 0 || value == null) {
            return ;
        }
        for (DataFilter filter : filters) {
            filter.updateInputValue(value, context);
        }
    }
}
