/*
 * Picks between two commands on each call. The subclass decides through executeCommandA, and
 * exactly one branch then runs with the same wrappers. Both branches are required at construction,
 * so doExecute never meets a null branch.
 */
package com.fenvovel.onboard.commons.searchprocess;

public abstract class ConditionalCommand<REQ, CTX, RESP> extends SearchFlowCommand<REQ, CTX, RESP> {

    private SearchFlowCommand<REQ, CTX, RESP> commandA;
    private SearchFlowCommand<REQ, CTX, RESP> commandB;

    public ConditionalCommand(SearchFlowCommand<REQ, CTX, RESP> commandA, SearchFlowCommand<REQ, CTX, RESP> commandB) {
        // A missing branch is rejected right away, with no message.
        if (commandA == null || commandB == null) {
            throw new IllegalArgumentException();
        }
        this.commandA = commandA;
        this.commandB = commandB;
    }

    @Override
    protected void doExecute(RequestWrapper<REQ> requestWrapper, ContextWrapper<CTX> contextWrapper,
            ResponseWrapper<RESP> responseWrapper) throws SearchFlowException {

        if (executeCommandA(requestWrapper, contextWrapper, responseWrapper)) {
            commandA.execute(requestWrapper, contextWrapper, responseWrapper);

        } else {
            commandB.execute(requestWrapper, contextWrapper, responseWrapper);
        }
    }

    /**
     * Evaluated once per execution, before either branch runs: true selects commandA, false
     * selects commandB, and an exception here runs neither.
     */
    abstract protected boolean executeCommandA(RequestWrapper<REQ> requestWrapper, ContextWrapper<CTX> contextWrapper,
            ResponseWrapper<RESP> responseWrapper) throws SearchFlowException;

}
