/*
 * Defines an unchecked exception for the autosuggest package that passes a message, a cause, or
 * both to the superclass.
 */
package com.fenvovel.onboard.search.autosuggest;

public class AutoSuggestException extends RuntimeException {
    private static final long serialVersionUID = -6148979545036599900L;

    public AutoSuggestException(String message) {
        super(message);
    }

    public AutoSuggestException(Throwable cause) {
        super(cause);
    }

    public AutoSuggestException(String message, Throwable cause) {
        super(message, cause);
    }
}
