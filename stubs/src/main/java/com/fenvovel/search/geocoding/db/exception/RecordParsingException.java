// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.exception;

/** Thrown when a table row can't be turned into a record. */
public class RecordParsingException extends Exception {
    private static final long serialVersionUID = 1L;

    public RecordParsingException(String message) {
        super(message);
    }

    public RecordParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
