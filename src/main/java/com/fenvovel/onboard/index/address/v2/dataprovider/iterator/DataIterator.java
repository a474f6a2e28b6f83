/*
 * Pull-style record source: read with next, then release with close.
 */
package com.fenvovel.onboard.index.address.v2.dataprovider.iterator;

public interface DataIterator<T> {

    public T next();
    public void close();
}
