/*
 * Supplies, for each request, the command lists of the three phases SearchManager runs in order; a
 * null list makes that phase run nothing.
 */
package com.fenvovel.onboard.commons.searchprocess;

import java.util.List;

public interface SearchFlowCommandFactory<REQ, CTX, RESP> {

    public List<SearchFlowCommand<REQ, CTX, RESP>> getPreprocessCommands(RequestWrapper<REQ> request);

    public List<SearchFlowCommand<REQ, CTX, RESP>> getSearchCommands(RequestWrapper<REQ> request);

    public List<SearchFlowCommand<REQ, CTX, RESP>> getPostprocessCommands(RequestWrapper<REQ> request);

}
