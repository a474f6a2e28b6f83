/*
 * Runs a list of commands, chosen on each call by the subclass from the request and context, one
 * after another on shared wrappers. startSequentialExecution records each child's elapsed
 * milliseconds in the debug log. Timing wraps each child separately, so the entries show per-step
 * cost.
 */
package com.fenvovel.onboard.commons.searchprocess;

import java.util.List;

public abstract class SearchFlowSequentialCommand<REQ, CTX, RESP> extends SearchFlowCommand<REQ, CTX, RESP> {

    abstract public List<SearchFlowCommand<REQ, CTX, RESP>> getCommandsToRunInSequential(RequestWrapper<REQ> requestWrapper,
            ContextWrapper<CTX> contextWrapper);

    @Override
    public void doExecute(RequestWrapper<REQ> requestWrapper, ContextWrapper<CTX> contextWrapper,
            ResponseWrapper<RESP> responseWrapper) throws SearchFlowException {
        startSequentialExecution(getCommandsToRunInSequential(requestWrapper, contextWrapper), requestWrapper, contextWrapper, responseWrapper);
    }

    /**
     * The list must not be null, since it is iterated directly.
     */
    protected void startSequentialExecution(List<SearchFlowCommand<REQ, CTX, RESP>> commands, RequestWrapper<REQ> requestWrapper,
            ContextWrapper<CTX> contextWrapper, ResponseWrapper<RESP> responseWrapper) throws SearchFlowException {
        for (SearchFlowCommand<REQ, CTX, RESP> command : commands) {
            long currentTimeMillis = System.currentTimeMillis();
            try {
                command.execute(requestWrapper, contextWrapper, responseWrapper);
            } finally {
                // Measured in finally, so a failing child still gets its entry logged before the
                // exception ends the loop; later children do not run.
                long timeCost = System.currentTimeMillis() - currentTimeMillis;
                // This entry is written in addition to whatever the child's own execute logs, so a
                // plain child shows up twice with near-equal times, e.g. "Foo=4; Foo=4; ".
                logTimeCost(command, requestWrapper, contextWrapper, responseWrapper, timeCost);
            }
        }
    }

    protected void logTimeCost(SearchFlowCommand<REQ, CTX, RESP> command, RequestWrapper<REQ> requestWrapper,
            ContextWrapper<CTX> contextWrapper, ResponseWrapper<RESP> responseWrapper, long timeCost) {
        // Uses the child's class name, not this command's, and the default "; " delimiter.
        contextWrapper.appendDebugInfo(command.getClass().getSimpleName() + "=" + timeCost);
    }

}
