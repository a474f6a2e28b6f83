/*
 * Groups child commands into one step that runs them in order and brackets their debug output. The
 * context then reads like "Group={A=3; B=4; Time=9}; ", where Group is commandName.
 */
package com.fenvovel.onboard.commons.searchprocess;

import java.util.List;

public class CompoundCommand<REQ, CTX, RESP> extends SearchFlowCommand<REQ, CTX, RESP>
{
    private List<SearchFlowCommand<REQ, CTX, RESP>> commands;
    private String commandName;

    public CompoundCommand(List<SearchFlowCommand<REQ, CTX, RESP>> commands)
    {
        commandName = this.getClass().getSimpleName();
        this.commands = commands;
    }
    
    public CompoundCommand(String commandName, List<SearchFlowCommand<REQ, CTX, RESP>> commands)
    {
        this.commandName = commandName;
        this.commands = commands;
    }

    @Override
    protected void doExecute(RequestWrapper<REQ> request, ContextWrapper<CTX> context, ResponseWrapper<RESP> response) throws SearchFlowException
    {
        // The empty separator makes the first child's entry follow the brace directly.
        context.appendDebugInfo(commandName + "={", "");
        
        if (commands != null)
        {
            for (SearchFlowCommand<REQ, CTX, RESP> command : commands)
            {
                // Each child runs its own timeout check, skip test and timing.
                command.execute(request, context, response);
            }
        }
    }

    @Override
    protected void logTimeCost(RequestWrapper<REQ> request, ContextWrapper<CTX> context, ResponseWrapper<RESP> response, long timeCost)
    {
        // Replaces the base entry so that it closes the brace opened in doExecute.
        context.appendDebugInfo("Time=" + timeCost + "}");
    }
}
