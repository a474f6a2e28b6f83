// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.exception;

/** Thrown when reading stops on a row that can't be passed over. */
public class StumblingException extends Exception {
    private static final long serialVersionUID = 1L;

    public StumblingException(String message) {
        super(message);
    }

    public StumblingException(Throwable cause) {
        super(cause);
    }

    public StumblingException(String message, Throwable cause) {
        super(message, cause);
    }
}
