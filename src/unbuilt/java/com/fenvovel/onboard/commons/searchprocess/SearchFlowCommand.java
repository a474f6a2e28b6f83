/*
 * Base class for the steps of a search flow. execute wraps the subclass's doExecute with a timeout
 * check, an optional skip, an STimer push and pop, and elapsed-time logging. Subclasses must
 * implement doExecute and may override isSkipped, checkTimeout or logTimeCost.
 */
package com.fenvovel.onboard.commons.searchprocess;

import com.fenvovel.onboard.commons.searchprocess.trace.STimer;

public abstract class SearchFlowCommand<REQ, CTX, RESP> {

    public void execute(RequestWrapper<REQ> requestWrapper, ContextWrapper<CTX> contextWrapper,
            ResponseWrapper<RESP> responseWrapper) throws SearchFlowTimeoutException, SearchFlowException {

        // The timeout check runs before the skip test, so even a command that would be skipped can
        // throw a timeout.
        checkTimeout(requestWrapper, contextWrapper, responseWrapper);

        // A skipped command pushes no timer and logs no time.
        if (isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
            return;
        }

        STimer.push(getClass().getSimpleName());

        long startTime = System.currentTimeMillis();
        try {

            doExecute(requestWrapper, contextWrapper, responseWrapper);

        } finally {

            // Pop and logging sit in finally so they still happen when doExecute throws, and the
            // exception propagates afterwards.
            STimer.pop();

            long timeCost = System.currentTimeMillis() - startTime;

            logTimeCost(requestWrapper, contextWrapper, responseWrapper, timeCost);
        }

    }

    protected void checkTimeout(RequestWrapper<REQ> requestWrapper, ContextWrapper<CTX> contextWrapper,
            ResponseWrapper<RESP> responseWrapper) throws SearchFlowTimeoutException {

        // A null wrapper or a maxTimeout of zero or less disables the check.
        if (requestWrapper != null && requestWrapper.getMaxTimeout() > 0) {
            // Example: requestTime 1000, maxTimeout 200 and now 1250 give a timecost of 250 > 200,
            // which throws; at 1200 it passes because the test is strictly greater.
            long timecost = System.currentTimeMillis() - requestWrapper.getRequestTime();
            if (timecost > requestWrapper.getMaxTimeout()) {
                throw new SearchFlowTimeoutException(
                        "Search Flow Timeout at " + getClass().getSimpleName() + ", timeCost=" + timecost
                                + ", maxTimeout=" + requestWrapper.getMaxTimeout());
            }
        }
    }

    protected boolean isSkipped(RequestWrapper<REQ> requestWrapper, ContextWrapper<CTX> contextWrapper,
            ResponseWrapper<RESP> responseWrapper) {
        return false;
    }

    protected abstract void doExecute(RequestWrapper<REQ> requestWrapper, ContextWrapper<CTX> contextWrapper,
            ResponseWrapper<RESP> responseWrapper) throws SearchFlowException;

    protected void logTimeCost(RequestWrapper<REQ> requestWrapper, ContextWrapper<CTX> contextWrapper,
            ResponseWrapper<RESP> responseWrapper, long timeCost) {
        contextWrapper.appendDebugInfo(getClass().getSimpleName() + "=" + timeCost);
    }

}
