/*
 * Base for the onebox parser commands: it fixes the request, context and response types and gives
 * them one shared isSkipped test, which depends on whether the context already holds tag
 * candidates.
 */
package com.fenvovel.onboard.search.onebox.command.parser;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;

import org.apache.commons.collections4.CollectionUtils;

public abstract class AbstractParserCommand extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
            ResponseWrapper<OneboxResponse> responseWrapper) {
        // CollectionUtils.size counts a null list as 0, so a context with no candidate list
        // returns false here, and any non-empty list returns true.
        int size = CollectionUtils.size(contextWrapper.getContext().getTagCandidates());
        if (size > 0) {
            return true;
        }
        return false;
    }
}
