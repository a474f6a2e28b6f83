/*
 * Measures elapsed wall-clock time from construction and reports when a set timeout has been
 * reached.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

/**
 *
 * This class is used for record how long has taken.
 * 
 */
public class WSTimer {
    /**
     * This is 36,000,000 ms, or ten hours.
     */
    private static final int DEFAULT_TIME_OUT = 10 * 60 * 60 * 1000;

    private long startTime = System.currentTimeMillis();

    private long timeout;

    public WSTimer() {
        this(DEFAULT_TIME_OUT);
    }

    public WSTimer(long timeoutMillis) {
        this.timeout = timeoutMillis;
    }

    public boolean isTimeOut() {
        // A timeout of 0 or less counts as reached at once.
        return System.currentTimeMillis() - startTime >= timeout;
    }
}
