/*
 * A checked exception that carries a status string alongside its message and optional cause,
 * returned unchanged by getStatus.
 */
package com.fenvovel.entity.bindings.android;

public class EntityException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String status;

    public EntityException(String status, String message) {
        super(message);
        this.status = status;
    }

    public EntityException(String status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
