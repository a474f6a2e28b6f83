// Stand-in for the data publisher client (com.fenvovel.datapublisher), which no registry serves.
// The upload server behind it cannot be had: this stand-in takes the files into a local folder.
package com.fenvovel.datapublisher.datatype;

/** The outcome of a publication, as an HTTP-like status code (200: done). */
public class ServiceStatus {
    private final int statusCode;
    private final String message;

    public ServiceStatus(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
