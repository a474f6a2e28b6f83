/*
 * Detects a mix of a pure admin candidate and a plain poi candidate, and when both are found adds
 * the AdminVsPoi result and narrows the context's candidates to just those two. A pure admin has
 * an admin part but no door/street part and no brand, and a plain poi has a brand but no address.
 * isSkipped leaves the step out when a result info is already present or there are no candidates.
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
 * This checker marks the result when the candidates mix a pure admin and a poi, so the user has to decide which type
 * the candidates should be
 *  
 */
public class AdminVsPoiChecker extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>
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
        // Collects the first pure admin and the first plain poi in list order; it becomes the new
        // candidate list only when both are found.
        List<TagCandidate> agoAdmins = new ArrayList<TagCandidate>();
        boolean hasAdmin = false;
        boolean hasPoi = false;

        for (TagCandidate candidate : tagCandidates)
        {
            // admin
            if (!candidate.isAdminEmpty() && candidate.isDoorStreetEmpty() && candidate.isBrandEmpty() && !hasAdmin)
            {
                hasAdmin = true;
                agoAdmins.add(candidate);
            }
            // poi
            else if (!candidate.isBrandEmpty() && candidate.isAddressEmpty() && !hasPoi)
            {
                hasPoi = true;
                agoAdmins.add(candidate);
            }
        }
        // When marked, every other candidate is dropped from the context; when only one kind is
        // found, nothing changes.
        if (hasAdmin && hasPoi)
        {
            context.addTagResultInfo(TagResultInfo.AdminVsPoi);
            context.setTagCandidates(agoAdmins);
        }

    }

    /* (non-Javadoc)
     * @see com.fenvovel.onboard.commons.searchprocess.ChainedCommand#isSkipped(com.fenvovel.onboard.commons.searchprocess.RequestWrapper, com.fenvovel.onboard.commons.searchprocess.ContextWrapper, com.fenvovel.onboard.commons.searchprocess.ResponseWrapper)
     */
    @Override
    protected boolean isSkipped(RequestWrapper<OneboxRequest> requestWrapper,ContextWrapper<OneboxContext> contextWrapper, ResponseWrapper<OneboxResponse> responseWrapper){
        OneboxContext context = contextWrapper.getContext();
        return  CollectionUtils.isNotEmpty(context.getTagResultInfoList()) || CollectionUtils.isEmpty(context.getTagCandidates());
    }
}
