package com.fenvovel.onboard.incremental;

/**
 * The result of an update step: the error code, and a message that goes with it.
 */
public class Status {

    private final ErrorCode errorCode;

    private final String message;

    /**
     * @param ec - Error Code
     * @param msg - Message based on Error Code.
     */
    public Status(ErrorCode ec, String msg) {
        this.errorCode = ec;
        this.message = msg;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return errorCode + ": " + message;
    }
}
