/*
 * Fallback step that adds the Default result whenever no result info has yet been added to the
 * shared context.
 */
package com.fenvovel.onboard.search.onebox.command.infochecker;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.aggregation.TagResultInfo;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The Class DefaultChecker.
 *  
 */
public class DefaultChecker extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>
{

    /* (non-Javadoc)
     * @see com.fenvovel.onboard.commons.searchprocess.ChainedCommand#doExecute(com.fenvovel.onboard.commons.searchprocess.RequestWrapper, com.fenvovel.onboard.commons.searchprocess.ContextWrapper, com.fenvovel.onboard.commons.searchprocess.ResponseWrapper)
     */
    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
                    ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException
    {
        // Adds the result without looking at the candidates, so it also runs when the candidate
        // list is empty or null.
        contextWrapper.getContext().addTagResultInfo(TagResultInfo.Default);
    }

    /* (non-Javadoc)
     * @see com.fenvovel.onboard.commons.searchprocess.ChainedCommand#isSkipped(com.fenvovel.onboard.commons.searchprocess.RequestWrapper, com.fenvovel.onboard.commons.searchprocess.ContextWrapper, com.fenvovel.onboard.commons.searchprocess.ResponseWrapper)
     */
    @Override
    protected boolean isSkipped(RequestWrapper<OneboxRequest> requestWrapper,ContextWrapper<OneboxContext> contextWrapper, ResponseWrapper<OneboxResponse> responseWrapper){
        // Unlike the other checkers, the skip test ignores the candidates and looks only at the
        // result list, so this step is skipped only when some result info is already present;
        // CollectionUtils treats a null result list as empty, so null does not cause a skip.
        return CollectionUtils.isNotEmpty(contextWrapper.getContext().getTagResultInfoList());
    }
}
