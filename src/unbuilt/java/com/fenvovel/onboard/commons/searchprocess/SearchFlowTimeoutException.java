/*
 * Signals that a command found the request past its time budget; it always uses error code
 * SEARCH_FLOW_TIMEOUT.
 */
package com.fenvovel.onboard.commons.searchprocess;

public class SearchFlowTimeoutException extends SearchFlowException {

    private static final long serialVersionUID = 7977085749085027943L;

    public SearchFlowTimeoutException(String message) {
        super(message, "SEARCH_FLOW_TIMEOUT");
    }

}
