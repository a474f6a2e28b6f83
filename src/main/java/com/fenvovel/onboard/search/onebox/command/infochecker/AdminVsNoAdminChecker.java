/*
 * Adds the AdminVsNoAdmin result to the shared context when the candidate list holds at least one
 * candidate with an admin part and at least one without it, and leaves the candidates themselves
 * as they are. isSkipped leaves the step out once the context already carries a result info or has
 * no candidates.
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
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.TagResultInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * This checker marks the result when the candidates mix admin and non-admin ones, so the user has to decide which
 * type the candidates should be
 *  
 */
public class AdminVsNoAdminChecker extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>
{

    /* (non-Javadoc)
     * @see com.fenvovel.onboard.commons.searchprocess.ChainedCommand#doExecute(com.fenvovel.onboard.commons.searchprocess.RequestWrapper, com.fenvovel.onboard.commons.searchprocess.ContextWrapper, com.fenvovel.onboard.commons.searchprocess.ResponseWrapper)
     */
    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
                    ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException
    {
        OneboxContext context = contextWrapper.getContext();
        List<TagCandidate> tagCandidates = context.getTagCandidates();
        List<TagCandidate> admins = new ArrayList<TagCandidate>();
        boolean hasAdmin = false;
        boolean hasNoAdmin = false;

        // Each branch fires only for the first candidate of its kind; for [admin, admin, none] the
        // first sets hasAdmin, the second matches neither branch, and the third sets hasNoAdmin.
        for (TagCandidate candidate : tagCandidates)
        {
            // admin
            if (!candidate.isAdminEmpty() && !hasAdmin)
            {
                hasAdmin = true;
                admins.add(candidate);
            }
            // no admin
            else if (candidate.isAdminEmpty() && !hasNoAdmin)
            {
                hasNoAdmin = true;
                admins.add(candidate);
            }
        }

        // A list of one kind only, such as all admin candidates, leaves the context's result list
        // as it was.
        if (hasAdmin && hasNoAdmin)
        {
            context.addTagResultInfo(TagResultInfo.AdminVsNoAdmin);
            // Do NOT update the tag candidates
        }

    }

    /* (non-Javadoc)
     * @see com.fenvovel.onboard.commons.searchprocess.ChainedCommand#isSkipped(com.fenvovel.onboard.commons.searchprocess.RequestWrapper, com.fenvovel.onboard.commons.searchprocess.ContextWrapper, com.fenvovel.onboard.commons.searchprocess.ResponseWrapper)
     */
    @Override
    protected boolean isSkipped(RequestWrapper<OneboxRequest> requestWrapper,ContextWrapper<OneboxContext> contextWrapper, ResponseWrapper<OneboxResponse> responseWrapper){
        OneboxContext context = contextWrapper.getContext();
        // True when a result info is already present or the candidate list is null or empty, since
        // CollectionUtils treats null as empty.
        return  CollectionUtils.isNotEmpty(context.getTagResultInfoList()) || CollectionUtils.isEmpty(context.getTagCandidates());
    }
}
