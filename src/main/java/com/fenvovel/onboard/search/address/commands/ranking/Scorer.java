/*
 * Assigns each response address its output score, using a policy that ScorePolicyFactory chooses
 * per address. For STREET, XSTREET and KOR_OLD_ADDRESS requests, the distance is temporarily
 * replaced by a border-adjusted distance from getDistanceForScore while the policy scores. The
 * original distance is then restored, so only the score and any border type set during lookup stay
 * on the address.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.border.BorderUtils;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.score.policy.IScorePolicy;
import com.fenvovel.onboard.search.address.score.policy.ScorePolicyFactory;
import com.fenvovel.search.knowledge.datatype.BorderType;

public class Scorer extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
        ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        // There is nothing to score without a response or at least one address.
        return responseWrapper.getResponse() == null
        || responseWrapper.getResponse().getAddresses() == null || responseWrapper.getResponse().getAddresses().size()<1;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
        ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
        throws SearchFlowException
    {

        for(GeoCodedAddress address : responseWrapper.getResponse().getAddresses())
        {
            // The policy is chosen before the distance is changed.
            IScorePolicy scorePolicy = ScorePolicyFactory.getScorePolicy(requestWrapper.getRequest(), address);
            // Saved so the original distance can be restored after scoring, whatever
            // getDistanceForScore returned.
            double recordDistance = address.getDistance();
            //fake distance
            if (needFakeDistance(requestWrapper.getRequest())) {
                address.setDistance(getDistanceForScore(requestWrapper.getRequest().getLocationContext(), address));
            }

            // The policy reads the address while it carries the adjusted distance, so scores for
            // the street-level types reflect border handling.
            address.setScore(scorePolicy.calcOutputScore(requestWrapper.getRequest(), address));

            //reset distance
            address.setDistance(recordDistance);
        }
    }

    /**
     * Looks up the address country in the location context's open, partial and closed border sets,
     * in that order. The first match sets the address's border type and returns the
     * BorderUtils-adjusted distance for that type. With no context, no matching set, or any
     * exception during the lookup, the unchanged distance is returned.
     */
    protected double getDistanceForScore(LocationContext locationContext, final GeoCodedAddress address)
    {
        final double defaultDistance = address.getDistance();

        if(null == locationContext)
        {
            return defaultDistance;
        }
        try
        {
            if (locationContext.getOpenBorderCountries().contains(address.getAddress().getCountry()))
            {
                // This border type stays on the address even after doExecute restores the
                // distance.
                address.setBorderType(BorderType.OPEN);
                return BorderUtils.calcScoreDistance(address.getDistance(), BorderType.OPEN);
            }
            else if(locationContext.getPartialBorderCountries().contains(address.getAddress().getCountry()))
            {
                address.setBorderType(BorderType.PARTIAL);
                return BorderUtils.calcScoreDistance(address.getDistance(), BorderType.PARTIAL);
            }

            else if(locationContext.getClosedBorderCountries().contains(address.getAddress().getCountry()))
            {
                address.setBorderType(BorderType.CLOSED);
                return BorderUtils.calcScoreDistance(address.getDistance(), BorderType.CLOSED);
            }
        }
        catch(Exception ex)
        {
            // fall back to the unadjusted distance
        }
        return defaultDistance;
    }

    /**
     * Only these three types get the adjusted distance; every other type is scored with the raw
     * distance.
     */
    protected boolean needFakeDistance(GeoCodingRequest request) {
        switch (request.getType()) {
            case STREET:
            case XSTREET:
            case KOR_OLD_ADDRESS:
                return true;
            default:
                return false;
        }
    }
}
