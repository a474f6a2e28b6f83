/*
 * Takes items one at a time, then reports gathered results into a directory.
 */
package com.fenvovel.onboard.index.address.v2.collector;

public interface StatisticsCollector<T> {
    public void collect(T data);

    public void printStatistics(String dir);
}
