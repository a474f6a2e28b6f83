/*
 * Starts a onebox search flow by giving it an empty context and an empty response.
 */
package com.fenvovel.onboard.search.onebox.command;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;

public class InitCommand extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse> {

    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
            ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException {
        // Both objects are replaced unconditionally, so anything set earlier is discarded; later
        // commands such as NextPageCommand call methods on the context and response without a null
        // check, so this step has to run before them.
        contextWrapper.setContext(new OneboxContext());
        responseWrapper.setResponse(new OneboxResponse());
    }

}
