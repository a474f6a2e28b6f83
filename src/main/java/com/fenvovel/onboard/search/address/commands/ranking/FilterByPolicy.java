/*
 * Prunes a geocoding result list that spans several countries down to the results matching the
 * best policy any country reached. Each address's policy string is parsed into the Policy enum,
 * where a lower ordinal is treated as better. The lowest ordinal per country is collected first.
 * When more than one country appears, every result above the overall lowest ordinal is removed
 * unless its policy is ADDRESS_BODY_EXACT, and the response list is edited in place through its
 * iterator.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.AddressSearchPolicy.Policy;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilterByPolicy extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{
    
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        
        // Runs only with two or more addresses, since a single result can't span two countries.
        return responseWrapper.getResponse() == null || responseWrapper.getResponse().getAddresses() == null
                || responseWrapper.getResponse().getAddresses().size() < 2;
    }
    
    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
                    throws SearchFlowException
    {
        List<GeoCodedAddress> addresses = responseWrapper.getResponse().getAddresses();
        // lowest-ordinal policy per country; with a single country there is nothing to filter
        Map<ACCountry, Policy> countryMap   = new HashMap<ACCountry, Policy>();
        for(GeoCodedAddress address : addresses)
        {
            ACCountry country = address.getAddress().getCountry();
            // Policy.valueOf throws IllegalArgumentException when the stored string names no
            // constant, which ends the command with that exception.
            Policy policy = Policy.valueOf(address.getPolicy());
            // A country already in the map keeps its entry unless this policy has a strictly lower
            // ordinal, so on a tie the first one seen stays.
            if(countryMap.containsKey(country) && countryMap.get(country).ordinal() <= policy.ordinal())
            {
               continue; 
            }
            countryMap.put(country, policy);
        }
        if(countryMap.size()<=1)
        {
            return;
        }
        // keep only results whose policy ordinal does not exceed the lowest one found, plus ADDRESS_BODY_EXACT results
        Policy worstPolicy = Policy.ADDRESS_NO_RESULT;
        // Starts from ADDRESS_NO_RESULT and drops to any smaller ordinal; e.g. country A at
        // ordinal 1 and country B at ordinal 2 leave worstPolicy at ordinal 1.
        for(Policy policy : countryMap.values())
        {
            if(worstPolicy.ordinal() > policy.ordinal())
            {
                worstPolicy = policy;
            }
        }
        for(Iterator<GeoCodedAddress> it = addresses.iterator();it.hasNext();)
        {
            GeoCodedAddress address = it.next();
            Policy policy = Policy.valueOf(address.getPolicy());
            if(worstPolicy.ordinal() < policy.ordinal() && !policy.equals(Policy.ADDRESS_BODY_EXACT))
            {
                // Removal goes through the iterator, so the response's list must support remove.
                it.remove();
            }
        }
    }
    
}
