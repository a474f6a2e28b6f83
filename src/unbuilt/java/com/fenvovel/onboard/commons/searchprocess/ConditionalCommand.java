/*
 * Picks one of two commands per request: executeCommandA decides, with true running commandA and
 * false running commandB.
 */
package com.fenvovel.onboard.commons.searchprocess;

public abstract class ConditionalCommand<REQ, CTX, RESP> extends SearchFlowCommand<REQ, CTX, RESP>
{
    private SearchFlowCommand<REQ, CTX, RESP> commandA;
    private SearchFlowCommand<REQ, CTX, RESP> commandB;

    public ConditionalCommand(SearchFlowCommand<REQ, CTX, RESP> commandA, SearchFlowCommand<REQ, CTX, RESP> commandB)
    {
        // Both branches are required, so doExecute never has a null to run.
        if (commandA == null || commandB == null) throw new IllegalArgumentException();
        this.commandA = commandA;
        this.commandB = commandB;
    }

    @Override
    protected void doExecute(RequestWrapper<REQ> request, ContextWrapper<CTX> context, ResponseWrapper<RESP> response) throws SearchFlowException
    {
        if (executeCommandA(request, context, response))
        {
            // The chosen child goes through its own execute, so its timeout check, skip test and
            // timing entry apply on top of this command's.
            commandA.execute(request, context, response);
        }
        else
        {
            commandB.execute(request, context, response);
        }
    }

    protected abstract boolean executeCommandA(RequestWrapper<REQ> request, ContextWrapper<CTX> context, ResponseWrapper<RESP> response) throws SearchFlowException;

}
