package com.fenvovel.onboard.index.address.v2.filter;

import com.fenvovel.onboard.index.address.v2.IndexingContext;

/**
 * Contract for filters that modify a value in place for an indexing context.
 */
public interface DataFilter<D> {
    void updateInputValue(D value, IndexingContext context);
}
