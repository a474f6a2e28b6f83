/*
 * Adds the AllAddresses result when no candidate in the list carries a brand, then collapses
 * candidates that differ only in their country tag, keeping first-seen order. isSkipped leaves the
 * step out when a result info is already present or the list is empty, so an empty list never
 * counts as all addresses here.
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

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * If all the candidates are addresses, return AllAddresses
 *  
 */
public class AllAddressesChecker extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>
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

        // Every candidate is checked, unlike the three-candidate limit in AddressOrPoiChecker; a
        // single branded candidate anywhere returns with no result and no merge.
        for (TagCandidate candidate : tagCandidates)
        {
            if (!candidate.isBrandEmpty())
            {
                return;
            }
        }

        context.addTagResultInfo(TagResultInfo.AllAddresses);
        // For [X with country A, X with country B, Y], the key of both X candidates ignores the
        // country, so the result is [X with its first country tag removed, Y].
        context.setTagCandidates(CandidatesHelper.mergeSameCandidatesFromDifferentCountries(context.getTagCandidates()));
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
