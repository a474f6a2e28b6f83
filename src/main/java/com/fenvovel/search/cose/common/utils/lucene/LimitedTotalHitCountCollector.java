/*
 * Counts search hits like Lucene's TotalHitCountCollector, but throws
 * CollectionTerminatedException to stop collecting once the count reaches a limit that is kept
 * below 10000.
 */
package com.fenvovel.search.cose.common.utils.lucene;

import org.apache.lucene.search.CollectionTerminatedException;
import org.apache.lucene.search.TotalHitCountCollector;

public class LimitedTotalHitCountCollector extends TotalHitCountCollector {

    private static int MAX_SIZE = 10000;

    private int limit = MAX_SIZE;

    public LimitedTotalHitCountCollector(int limit) {
        // Only values from 1 to 9999 replace the default, so 0, negatives and 20000 all leave the
        // limit at 10000.
        if (limit > 0 && limit < MAX_SIZE) {
            this.limit = limit;
        }
    }

    @Override
    public void collect(int i) {
        super.collect(i);
        // The check runs after the increment, so the hit that reaches the limit is counted before
        // collection is told to stop.
        if (getTotalHits() >= limit) {
            throw new CollectionTerminatedException();
        }
    }

}
