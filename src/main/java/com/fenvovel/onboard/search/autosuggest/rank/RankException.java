/*
 * Checked exception for ranking failures, carrying a message, a cause, or both.
 */
package com.fenvovel.onboard.search.autosuggest.rank;

public class RankException extends Exception {

    public RankException(String message) {
        super(message);
    }

    public RankException(Throwable throwable) {
        super(throwable);
    }

    public RankException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
