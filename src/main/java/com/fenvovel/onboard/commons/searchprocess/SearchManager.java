/*
 * Runs one search request through three ordered phases: pre-process, search and post-process. Each
 * phase takes its command list from the factory for that request and runs the commands in list
 * order. A fresh context and response are created per call and shared by every command, so earlier
 * commands can leave state for later ones. Each phase has its own timer frame. An exception from
 * any command stops the flow, skipping later commands and phases. search turns any failure into a
 * SearchFlowException.
 */
package com.fenvovel.onboard.commons.searchprocess;

import com.fenvovel.onboard.commons.searchprocess.trace.STimer;

import java.util.List;

public class SearchManager <REQ, CTX, RESP>
{
    private SearchFlowCommandFactory<REQ, CTX, RESP> commandFactory;
    
    public SearchManager(SearchFlowCommandFactory<REQ, CTX, RESP> commandFactory)
    {
        this(commandFactory, false);
    }

    public SearchManager(SearchFlowCommandFactory<REQ, CTX, RESP> commandFactory, boolean isDebug)
    {
        this.commandFactory = commandFactory;
    }

    /**
     * SearchFlowException and its subtypes pass through unchanged; any other Throwable, including
     * runtime exceptions and errors, is wrapped with the code GENERAL_ERROR.
     */
    public ResponseWrapper<RESP> search(RequestWrapper<REQ> request) throws SearchFlowException
    {
        try
        {
            return doSearch(request);
        }
        catch (SearchFlowException flowException)
        {
            throw flowException;
        }
        catch (Throwable e)
        {
            throw new SearchFlowException(e, "GENERAL_ERROR");
        }
    }
    
    private ResponseWrapper<RESP> doSearch(RequestWrapper<REQ> request) throws  SearchFlowException
    {
        long start = System.currentTimeMillis();
        
        ContextWrapper<CTX> context = new ContextWrapper<CTX>();
        // Commands record debug info only when this flag, copied from the request, is on.
        context.setDebug(request.isDebug());
        ResponseWrapper<RESP> response = new ResponseWrapper<RESP>();
        
        doPreProcess(request, context, response);
        doSearchProcess(request, context, response);
        doPostProcess(request, context, response);
        
        long end = System.currentTimeMillis();
        // For example, a 15 ms search whose two commands A and B log 3 and 4 ms gives "total
        // time=15; A=3; B=4; ".
        if (request.isDebug())
            response.setDebugInfo("total time=" + (end - start) + "; " + context.getDebugInfo());
        
        return response;
    }
    
    private void doPreProcess(RequestWrapper<REQ> request, ContextWrapper<CTX>  context, ResponseWrapper<RESP>  response) throws SearchFlowException
    {
        // Popped in finally so the frame stays balanced when a command throws.
        STimer.push("pre-process"); 
        
        try
        {
            List<SearchFlowCommand<REQ, CTX, RESP>> preprocessCommands = commandFactory.getPreprocessCommands(request);
            executeCommands(preprocessCommands, request, context, response);
        }
        finally
        {
            STimer.pop();
        }
    }
    
    private void doSearchProcess(RequestWrapper<REQ> request, ContextWrapper<CTX> context, ResponseWrapper<RESP> response) throws SearchFlowException
    {
        STimer.push("search-process"); 
        
        try
        {
            List<SearchFlowCommand<REQ, CTX, RESP>> searchCommands = commandFactory.getSearchCommands(request);
            executeCommands(searchCommands, request, context, response);  
        }
        finally
        {
            STimer.pop();
        }
    }
    
    
    private void doPostProcess(RequestWrapper<REQ> request, ContextWrapper<CTX> context, ResponseWrapper<RESP> response) throws SearchFlowException
    {
        STimer.push("post-process"); 
        
        try
        {
            List<SearchFlowCommand<REQ, CTX, RESP>> postprocessCommands = commandFactory.getPostprocessCommands(request);
            executeCommands(postprocessCommands, request, context, response);
        }
        finally
        {
            STimer.pop();
        }
    }

    private void executeCommands(List<SearchFlowCommand<REQ, CTX, RESP>> commands, RequestWrapper<REQ> request, ContextWrapper<CTX>  context, ResponseWrapper<RESP>  response) throws SearchFlowException
    {
        // A null list from the factory means the phase has no commands.
        if (commands != null)
        {
            for (SearchFlowCommand<REQ, CTX, RESP> command : commands)
            {
                command.execute(request, context, response);
            }
        }
    }
    
}
