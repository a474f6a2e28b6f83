/*
 * Holds one request object together with the debug flag and the timing fields that
 * SearchFlowCommand uses for its timeout check. A derived wrapper can take those settings from a
 * base wrapper while carrying a different request.
 */
package com.fenvovel.onboard.commons.searchprocess;

public class RequestWrapper<REQ> {

    private boolean isDebug;

    /**
     * With these defaults the timeout check is off: maxTimeout 0 fails the greater-than-zero test,
     * and a requestTime of Long.MAX_VALUE would make the elapsed time negative anyway.
     */
    private long requestTime = Long.MAX_VALUE;
    private long maxTimeout = 0;

    private REQ request;

    public RequestWrapper() {
        super();
    }

    public RequestWrapper(REQ request) {
        super();
        this.request = request;
    }

    public RequestWrapper(RequestWrapper<?> baseWrapper, REQ request) {
        super();
        // With a null base the defaults stay in place, and only the request is set.
        if(baseWrapper!=null){
            this.requestTime=baseWrapper.requestTime;
            this.maxTimeout=baseWrapper.maxTimeout;
            this.isDebug=baseWrapper.isDebug;
        }
        this.request = request;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    public REQ getRequest() {
        return request;
    }

    public void setRequest(REQ request) {
        this.request = request;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public long getMaxTimeout() {
        return maxTimeout;
    }

    public void setMaxTimeout(long maxTimeout) {
        this.maxTimeout = maxTimeout;
    }
}
