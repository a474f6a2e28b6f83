/*
 * Trims a street or cross-street result list to the leading run of addresses whose scores stay
 * close to the best one seen so far. For each address in order it rebuilds a Score without the
 * DISTANCE attribute, and in the CN region also without the street direction part when the request
 * names no direction. It counts the attributes scoring above 0.95 and compares the rebuilt float
 * score with the running best. The first address that falls too far behind ends the run, and the
 * response keeps only the addresses before it.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.score.Score;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FilterByScore extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{
    
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        
        // Skipped for fewer than two addresses, for search types other than STREET and XSTREET, or
        // when the intent is CITY.
        return responseWrapper.getResponse() == null || responseWrapper.getResponse().getAddresses() == null
                || responseWrapper.getResponse().getAddresses().size() < 2
                || (requestWrapper.getRequest().getType() != GeoCodingRequest.SearchType.STREET
                && requestWrapper.getRequest().getType() != GeoCodingRequest.SearchType.XSTREET)
                || requestWrapper.getRequest().getIntent() == Intent.CITY;
    }
    
    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
        throws SearchFlowException
    {
        List<GeoCodedAddress> addresses = responseWrapper.getResponse().getAddresses();
        // keeps counts the addresses accepted so far; the high* values describe the best-scoring
        // address met so far and start at zero, so the first address with a positive score sets
        // them.
        int keeps = 0;
        float highestScore = 0f;
        int highItemNum = 0;
        float highestItemScore = 0;
        for(GeoCodedAddress address : addresses)
        {
            Map<AddressAttribute, Score> scoreMap = address.getScore().getScoreMap();
            int itemNum = 0;
            Score newItemScore = new Score();
            float cFloatScore = 0;
            for (Map.Entry<AddressAttribute, Score> entry : scoreMap.entrySet())
            {
                if (entry.getKey() != AddressAttribute.DISTANCE)
                {
                    // itemNum counts the non-distance attributes above 0.95 and is compared below
                    // against the count of the best address.
                    if (entry.getValue().getFloatScore() > 0.95f)
                    {
                        itemNum++;
                    }
                    if (entry.getKey() == AddressAttribute.STREET)
                    {
                        // cFloatScore takes the street score as stored, direction included, even
                        // where the rebuilt street score leaves the direction out.
                        cFloatScore = entry.getValue().getFloatScore();
                    }
                    if (Region.is(Region.CN))
                    {
                        // request street has no prefix/suffix direction: leave the direction score out of the street score
                        if (entry.getKey() == AddressAttribute.STREET
                                && requestWrapper.getRequest().getStdAddress().getStreet() != null
                                && StringUtils.isEmpty(requestWrapper.getRequest().getStdAddress().getStreet().getSuffixDirection())
                                && StringUtils.isEmpty(requestWrapper.getRequest().getStdAddress().getStreet().getPrefixDirection()))
                        {
                            Score sInternal = new Score();
                            // Copies every street sub-score except STREET_DIR into a new Score
                            // that replaces the street entry.
                            for (Map.Entry<AddressAttribute, Score> sentry : entry.getValue().getScoreMap().entrySet())
                            {
                                if (sentry.getKey() != AddressAttribute.STREET_DIR)
                                {
                                    sInternal.addItemScore(sentry.getKey(), sentry.getValue());
                                }
                            }
                            newItemScore.addItemScore(AddressAttribute.STREET, sInternal);
                        }
                        else
                        {
                            newItemScore.addItemScore(entry.getKey(), entry.getValue());
                        }
                    }
                    else
                    {
                        newItemScore.addItemScore(entry.getKey(), entry.getValue());
                    }
                }
            }
            Score streetScore = newItemScore.getItemScore(AddressAttribute.STREET);
            float floatScore = newItemScore.getFloatScore();
            // Only a strictly higher score replaces the best, so on a tie the earlier address
            // stays the reference.
            if (floatScore > highestScore)
            {
                highestScore = floatScore;
                highItemNum = itemNum;
                highestItemScore = cFloatScore;
            }
            // Stops when the address matches fewer attributes than the best one and either lags it
            // by more than 0.2, or the best is above 0.95 while this one is below 0.9; e.g. best
            // 0.98 with 4 items, then 0.85 with 3 items: the gap of 0.13 is not over 0.2, but 0.98
            // > 0.95 and 0.85 < 0.9, so the loop stops with keeps = 1.
            if (((Float.compare(highestScore - floatScore, 0.2f) > 0)
                    || (Float.compare(highestScore, 0.95f) > 0 && Float.compare(floatScore, 0.9f) < 0))
                    && itemNum < highItemNum)
            {
                break;
            }
            // Also stops when this address's rebuilt street score is more than 0.6 below the
            // stored street score of the best address.
            if (streetScore != null && Float.compare((highestItemScore - streetScore.getFloatScore()), 0.6f) > 0)
            {
                break;
            }
            keeps++;
        }
        if (keeps < addresses.size())
        {
            // subList returns a view backed by the original list that holds its first keeps
            // entries.
            responseWrapper.getResponse().setAddresses(addresses.subList(0, keeps));
        }
    }
    
}
