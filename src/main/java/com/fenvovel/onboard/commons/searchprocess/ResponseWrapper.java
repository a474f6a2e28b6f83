/*
 * Carries the final response object of a search plus a debug string. The string starts empty
 * rather than null, and SearchManager fills it only for debug requests.
 */
package com.fenvovel.onboard.commons.searchprocess;

public class ResponseWrapper<RESP> {

    private String debugInfo=new String();

    private RESP response;

    public String getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(String debugInfo) {
        this.debugInfo = debugInfo;
    }

    public RESP getResponse() {
        return response;
    }

    public void setResponse(RESP response) {
        this.response = response;
    }

}
