/*
 * Trims street and cross-street results whose scores fall too far below the best seen so far. Each
 * address's score map is copied into a fresh Score without the distance item, and in some cases
 * without the door item or the street direction sub-score. The copy's float score is compared
 * against a running maximum. That maximum, its count of items above 0.95 and its street score are
 * updated while the list is walked in order, so each address is judged only against those before
 * it.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FilterByScore extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        // Skips lists under two entries, searches that are neither STREET nor XSTREET, and
        // city-intent requests.
        return (responseWrapper.getResponse()==null ||
                responseWrapper.getResponse().getAddresses()==null || responseWrapper.getResponse().getAddresses().size()<2 ||
                (requestWrapper.getRequest().getType()!=GeoCodingRequest.SearchType.STREET &&
                requestWrapper.getRequest().getType()!=GeoCodingRequest.SearchType.XSTREET ) ||
                requestWrapper.getRequest().getIntent()==Intent.CITY);
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException
    {
        List<GeoCodedAddress> addrList = responseWrapper.getResponse().getAddresses();      
        List<GeoCodedAddress> resultList = new ArrayList<GeoCodedAddress>();   
        float maxScore = 0.0f;
        int keepDigit = 0;
        int maxHighItemCount = 0;
        float maxStreetScore = 0.0f;
        
        String door = requestWrapper.getRequest().getAddress().getDoor();
        
        for( GeoCodedAddress address: addrList)
        {
            Map<AddressAttribute,Score> scoreMap = address.getScore().getScoreMap();
            int currentHighItemCount = 0;
            Score newScore = new Score();
            float currentStreetScore = 0.0f;
            for(Map.Entry<AddressAttribute,Score> scores: scoreMap.entrySet())
            {
                // For CN-region no-admin requests with an all-digit door and an ADDRESS_EXACT
                // result, the door item is left out of both the copy and the high-item count.
                if( scores.getKey().equals(AddressAttribute.DOOR) &&
                     Region.is(Region.CN) &&
                     requestWrapper.getRequest().isNoAdmin() && StringUtils.isNotBlank(door) && StringUtils.isNumeric(door) 
                    && address.getPolicy().equals("ADDRESS_EXACT"))
                    continue;

                if( scores.getKey() == AddressAttribute.DISTANCE ) continue;             
                
                // The count uses the original item scores, including a street direction that may
                // be removed from the copy below.
                if( scores.getValue().getFloatScore()>0.95f) currentHighItemCount++;
                if( scores.getKey()==AddressAttribute.STREET )
                    currentStreetScore = scores.getValue().getFloatScore();
                // Applies only when the input street exists, has neither prefix nor suffix
                // direction, and the ignore flag is off; the copy's street item then carries no
                // direction sub-score.
                if( scores.getKey(   )==AddressAttribute.STREET &&
                    !requestWrapper.getRequest().getIgnoreInputStdAddressFlag() &&
                    requestWrapper.getRequest().getStdAddress().getStreet()!=null &&
                    StringUtils.isEmpty(requestWrapper.getRequest().getStdAddress().getStreet().getSuffixDirection())&&
                    StringUtils.isEmpty(requestWrapper.getRequest().getStdAddress().getStreet().getPrefixDirection()) )
                {
                    //ignore street dir score
                    Score tmpScore = new Score();
                    for( Map.Entry<AddressAttribute,Score> sEntry: scores.getValue().getScoreMap().entrySet())
                    {
                        if( sEntry.getKey()!=AddressAttribute.STREET_DIR)
                            tmpScore.addItemScore(sEntry.getKey(), sEntry.getValue());
                    }                    
                    newScore.addItemScore(AddressAttribute.STREET, tmpScore);                    
                }
                else
                    newScore.addItemScore(scores.getKey(), scores.getValue());
            }
            
            Score streetScore = newScore.getItemScore(AddressAttribute.STREET);
            float fScore = newScore.getFloatScore();
            
            // Only a strictly higher score replaces the maximum, so in a tie the earlier address
            // keeps its count and street score.
            if( fScore>maxScore )
            {
                maxScore = fScore;
                maxHighItemCount = currentHighItemCount;
                maxStreetScore = currentStreetScore;
            }
                     
            // Passes if within 0.2 of the maximum and either the maximum is at most 0.95 or the
            // address reaches 0.9, or if its high-item count reaches the best's. Example: maximum
            // 0.98, address 0.85: the gap 0.13 fits but 0.98 > 0.95 and 0.85 < 0.9, so only the
            // count can keep it.
            if( ( Float.compare(maxScore-fScore, 0.2f)<=0 && 
                       ( Float.compare(maxScore,0.95f)<=0 || Float.compare(fScore,0.9f)>=0 ) ) ||
                       currentHighItemCount >= maxHighItemCount )
            {
                    
                    // It must also not trail the best street score by more than 0.6; streetScore
                    // is the copied street item, while maxStreetScore holds the original street
                    // score.
                    if( streetScore==null || Float.compare(maxStreetScore-streetScore.getFloatScore(),0.6f)<=0)           
                {
                    resultList.add(address);
                    keepDigit++;
                }
            }
        }
        // The list is replaced only when something was dropped; otherwise the original list stays
        // in place.
        if( keepDigit<addrList.size() )
            responseWrapper.getResponse().setAddresses(resultList);
    }
}
