/*
 * Reduces a nearby-search result list to the addresses that no other kept address beats. An
 * address is judged by how many administrative attributes match exactly, plus points for a better
 * street or cross-street score. doExecute counts exact admin matches per address into a map, then
 * feeds the addresses one by one into a running result list, checking each against the kept
 * entries with isBetter. The rebuilt list replaces the response's addresses.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.score.Score;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterByAdminMatchCount extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    /**
     * Attributes counted as administrative; STREET and CROSS_STREET are left out because isBetter
     * weighs them separately, as single extra points.
     */
    private static final Set<AddressAttribute> adminAttribute = EnumSet.of(AddressAttribute.CITY, AddressAttribute.POSTAL_CODE, AddressAttribute.STATE
                                                                    , AddressAttribute.COUNTY, AddressAttribute.LOCALITY, AddressAttribute.NEIGHBORHOOD
                                                                    , AddressAttribute.SUBLOCALITY);
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper) {
        // Runs only for two or more addresses, and only when the first address's policy is one of
        // the three nearby policies; the policies of later addresses are not checked.
        return responseWrapper.getResponse() == null ||
                responseWrapper.getResponse().getAddresses() == null ||
                responseWrapper.getResponse().getAddresses().size() < 2 ||
                (!"ADDRESS_NEARBY_CITY".equals(responseWrapper.getResponse().getAddresses().get(0).getPolicy()) &&
                 !"ADDRESS_NEARBY_ZIP".equals(responseWrapper.getResponse().getAddresses().get(0).getPolicy()) &&
                 !"ADDRESS_NEARBY_ANCHORPOINT".equals(responseWrapper.getResponse().getAddresses().get(0).getPolicy()));
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper,
                             ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
        List<GeoCodedAddress> list = responseWrapper.getResponse().getAddresses();
        List<GeoCodedAddress> result = new ArrayList<>();
        Map<GeoCodedAddress, Integer> countMap = new HashMap<GeoCodedAddress, Integer>();
        for(GeoCodedAddress addr : list){
            int count = 0;
            // Counts entries of the address's own score map whose key is administrative and whose
            // score Score.isExactScore accepts; for example, exact CITY and POSTAL_CODE with a
            // partial STATE give 2.
            for(Map.Entry<AddressAttribute, Score> entry : addr.getScore().getScoreMap().entrySet()){
                if(adminAttribute.contains(entry.getKey()) && Score.isExactScore(entry.getValue().getFloatScore())){
                    count++;
                }
            }
            // Stored before any comparison, because isBetter unboxes counts from this map for both
            // the new address and the kept ones.
            countMap.put(addr, count);
            if(result.isEmpty()){
                result.add(addr);
            } else {
                // Scans kept entries from the end for the last one that beats addr; if one is
                // found, addr is dropped and any kept entries after that one are cut off.
                int i = result.size() - 1;
                for(; i >= 0; i--){
                    if(isBetter(result.get(i), addr, countMap)){
                        if(i < result.size() - 1)
                            result = result.subList(0, i + 1);
                        break;
                    }
                }
                // No kept entry beats addr: it replaces the whole list when it beats the first
                // kept entry, otherwise it joins as a tie; for example, counts 2 and 2 with equal
                // street scores keep both.
                if(i < 0){
                    if(isBetter(addr, result.get(0), countMap)){
                        result.clear();
                    }
                    result.add(addr);
                }
            }
        }
        responseWrapper.getResponse().setAddresses(result);
    }

    /**
     * Compares two addresses by admin count, plus one point for the higher STREET score and, when
     * both are cross streets, one point for the higher CROSS_STREET score; only strictly more
     * points wins. Example: count 3 with street 0.9 against count 2 with street 1.0 scores 3 to 3,
     * so neither is better.
     */
    private boolean isBetter(GeoCodedAddress first, GeoCodedAddress second, Map<GeoCodedAddress, Integer> countMap){
        float firstStreet = first.getScore().getItemScore(AddressAttribute.STREET).getFloatScore();
        float secondStreet = second.getScore().getItemScore(AddressAttribute.STREET).getFloatScore();
        int firstCount = countMap.get(first);
        int secondCount = countMap.get(second);
        int result = Float.compare(firstStreet, secondStreet);
        if(result > 0){
            firstCount++;
        } else if(result < 0){
            secondCount++;
        }
        if(first.getAddressType() == AddressType.CROSS_STREET && second.getAddressType() == AddressType.CROSS_STREET) {
            result = Float.compare(first.getScore().getItemScore(AddressAttribute.CROSS_STREET).getFloatScore(), second.getScore().getItemScore(AddressAttribute.CROSS_STREET).getFloatScore());
            if(result > 0)
                firstCount++;
            else if(result < 0)
                secondCount++;
        }
        return firstCount > secondCount;
    }
}
