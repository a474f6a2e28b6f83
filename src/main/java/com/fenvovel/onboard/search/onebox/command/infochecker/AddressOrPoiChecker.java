/*
 * Marks the search context with the AddressOrPoi result when each of the first three tag
 * candidates has either a brand or a street, and both kinds appear; it then collapses candidates
 * that differ only in their country tag. isSkipped leaves the step out once the shared context
 * already holds any result info or has no candidates, so doExecute can assume a non-empty list.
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
 * The Class AddressOrPoiChecker.
 */
public class AddressOrPoiChecker extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>
{
    /**
     * How many leading candidates doExecute inspects; candidates past this position never affect
     * the result.
     */
    public static final int TOTAL_COUNT_TO_CHECK = 3;
    
    /*
     * (non-Javadoc)
     * @see com.fenvovel.onboard.commons.searchprocess.ChainedCommand#doExecute(com.fenvovel.onboard.commons.searchprocess.
     * RequestWrapper, com.fenvovel.onboard.commons.searchprocess.ContextWrapper,
     * com.fenvovel.onboard.commons.searchprocess.ResponseWrapper)
     */
    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper,
        ContextWrapper<OneboxContext> contextWrapper, ResponseWrapper<OneboxResponse> responseWrapper)
                    throws SearchFlowException
    {
        OneboxContext context = contextWrapper.getContext();
        List<TagCandidate> tagCandidates = context.getTagCandidates();
        boolean hasPoi = false;
        boolean hasStreet = false;
        int count=0;
        
        for (TagCandidate candidate : tagCandidates)
        {
            
            // The post-increment compares the old count, so positions 0, 1 and 2 are checked and
            // the fourth pass breaks; for [brand, street, brand, neither] the fourth candidate is
            // never seen and the result is marked.
            if(count++ >= TOTAL_COUNT_TO_CHECK){
            break;}
            
            // Brand is tested first, so a candidate with both a brand and a street counts only as
            // a poi; three such candidates leave hasStreet false and nothing is marked.
            if (containsPoi(candidate))
            {
                hasPoi = true;
            }
            else if (containsStreet(candidate))
            {
                hasStreet = true;
            }
            else
            {
                // A candidate among the first three with neither brand nor street ends the check
                // at once, with no result and the candidate list unchanged.
                return;// not fit for this pattern
            }
        }
        
        if (hasPoi && hasStreet)
        {
            context.addTagResultInfo(TagResultInfo.AddressOrPoi);
            // The merge runs over the whole candidate list, not just the three inspected, and
            // keeps the first of each group of candidates that are equal apart from their country
            // tag, in original order.
            context.setTagCandidates(CandidatesHelper.mergeSameCandidatesFromDifferentCountries(context.getTagCandidates()));
        }
    }
    
    /**
     * Contains street.
     *
     * @param candidate the candidate
     * @return true, if successful
     */
    private boolean containsStreet(TagCandidate candidate)
    {
        return !candidate.isStreetEmpty();
    }
    
    /**
     * Contains poi.
     *
     * @param candidate the candidate
     * @return true, if successful
     */
    private boolean containsPoi(TagCandidate candidate)
    {
        return !candidate.isBrandEmpty();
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
