/*
 * Runs a list of child commands in order as a single command and wraps their debug output in a
 * named brace block. The name defaults to the runtime class's simple name. "name={" is written
 * before the children, and the overridden logTimeCost closes the block afterwards. Nested
 * compounds therefore give nested braces, e.g. "Pipe={A=3; B=4; Time=9}; ".
 */
package com.fenvovel.onboard.commons.searchprocess;

import java.util.List;

public class CompoundCommand<REQ, CTX, RESP> extends SearchFlowCommand<REQ, CTX, RESP> {

    private List<SearchFlowCommand<REQ, CTX, RESP>> commands;

    private String commandName;

    public CompoundCommand(List<SearchFlowCommand<REQ, CTX, RESP>> commands) {
        this.commandName=this.getClass().getSimpleName();
        this.commands = commands;
    }

    public CompoundCommand(String compoundCommandName, List<SearchFlowCommand<REQ, CTX, RESP>> commands) {
        this.commandName=compoundCommandName;
        this.commands = commands;
    }

    @Override
    protected void doExecute(RequestWrapper<REQ> requestWrapper, ContextWrapper<CTX> contextWrapper,
            ResponseWrapper<RESP> responseWrapper) throws SearchFlowException {

        // The empty delimiter lets the first child's entry follow the brace directly. The closing
        // brace comes from logTimeCost, which the base execute calls in a finally block even if a
        // child throws.
        contextWrapper.appendDebugInfo(commandName+"={", "");
        // A null list runs no children but still writes the opening and closing brace.
        if (commands != null) {
            for (SearchFlowCommand<REQ, CTX, RESP> command : commands) {
                command.execute(requestWrapper, contextWrapper, responseWrapper);
            }
        }
    }

    @Override
    protected void logTimeCost(RequestWrapper<REQ> requestWrapper, ContextWrapper<CTX> contextWrapper,
            ResponseWrapper<RESP> responseWrapper, long timeCost) {
        contextWrapper.appendDebugInfo("Time="+timeCost+"}");
    }

}
