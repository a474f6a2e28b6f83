/*
 * Contract for turning an IndexingContext into a DataIterator over the records to index for that
 * context.
 */
package com.fenvovel.onboard.index.address.v2.dataprovider;

import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.dataprovider.iterator.DataIterator;

public interface RawDataProvider<T> {

    public DataIterator<T> provide(IndexingContext context);
}
