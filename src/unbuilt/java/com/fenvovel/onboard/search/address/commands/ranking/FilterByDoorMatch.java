/*
 * Prunes results for a request with a door number, in place and in list order. An address whose
 * door score exceeds 0.99 is kept unless worseStreet ranks it below a door match already kept. Any
 * other address is removed when it is on the same street as a kept door match, or when a kept door
 * match has policy ADDRESS_EXACT and the address's street score is below 0.95. Only door matches
 * earlier in the list affect an address, so a non-door result placed before the first door match
 * survives.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.address.common.datatype.AddressAttribute;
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
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FilterByDoorMatch extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
	@Override
	protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
			ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) {
        // Skipped when the request has no door or when there are fewer than two results.
        return StringUtils.isBlank(requestWrapper.getRequest().getAddress().getDoor())
                || responseWrapper.getResponse() == null
                || responseWrapper.getResponse().getAddresses() == null
                || responseWrapper.getResponse().getAddresses().size() < 2;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
                             ContextWrapper<GeoCodingContext> contextWrapper,
                             ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
        GeoCodingResponse response = responseWrapper.getResponse();
        List<GeoCodedAddress> checked = new ArrayList<GeoCodedAddress>();
        // An explicit iterator lets entries be removed from the response's own list while walking
        // it; the list object itself is never replaced.
        for(Iterator<GeoCodedAddress> itr = response.getAddresses().iterator(); itr.hasNext();){
        	GeoCodedAddress addr = itr.next();
        	if(addr.getScore().getItemScore(AddressAttribute.DOOR).getFloatScore() > 0.99f){
        		boolean removed = false;
        		for(GeoCodedAddress added : checked){
        			// The first kept door match that beats this one removes it, so checked holds
        			// only survivors.
        			if(worseStreet(addr, added)){
        				itr.remove();
        				removed = true;
        				break;
        			}
        		}
        		if(!removed)
        			checked.add(addr);
        	} else {
        		for(GeoCodedAddress added : checked){
        			if(sameStreet(added, addr)) {
        				itr.remove();
        				break;
        			}else if("ADDRESS_EXACT".equalsIgnoreCase(added.getPolicy())) {
        			    // Reached when the kept door match has ADDRESS_EXACT policy but a
        			    // different street; the address goes if its STREET score is below 0.95,
        			    // and stays if it has no STREET score at all.
        			    Score score = addr.getScore().getScoreMap().get(AddressAttribute.STREET);
        			    if(score != null && score.getFloatScore() < 0.95f) {
                            itr.remove();
                            break;
                        }
                    }
        		}
        	}
        }
    }

	/**
	 * True only when both addresses fall in the same area, their streets differ, first's street is
	 * not a route number, and first's street ranks lower. Ranking goes by lower BODY score, then
	 * on a tie by lower STREET_TYPE score, then on a tie by lower STREET_DIR score, with direction
	 * counted only when second's exceeds 0.95. Example: BODY 0.8 against 1.0 gives true.
	 */
	private boolean worseStreet(GeoCodedAddress first, GeoCodedAddress second){
		if(first.getAddress().getCity() != null && second.getAddress().getCity() != null &&
				!first.getAddress().getCity().equal(second.getAddress().getCity()))
			return false;
		if(first.getAddress().getCounty() != null && second.getAddress().getCounty() != null &&
				!first.getAddress().getCounty().equal(second.getAddress().getCounty()))
			return false;
		if(first.getAddress().getLocality() != null && second.getAddress().getLocality() != null &&
				!first.getAddress().getLocality().equal(second.getAddress().getLocality()))
			return false;
		// State and country are compared only when first has them, so a null in second against a
		// value in first counts as a different area; city, county and locality count as different
		// only when both are set.
		if(first.getAddress().getState() != null && !first.getAddress().getState().equals(second.getAddress().getState()))
			return false;
		if(first.getAddress().getCountry() != null && !first.getAddress().getCountry().equals(second.getAddress().getCountry()))
			return false;
		// Identical streets give false, so two door matches on the same street are both kept.
		if(first.getAddress().getStreet() != null && !first.getAddress().getStreet().equals(second.getAddress().getStreet())){
			if(first.getAddress().getStreet().isRouteNumber())
				return false;
			Score firstStreet = first.getScore().getItemScore(AddressAttribute.STREET);
			Score secondStreet = second.getScore().getItemScore(AddressAttribute.STREET);
			int result = Float.compare(firstStreet.getItemScore(AddressAttribute.BODY).getFloatScore(), secondStreet.getItemScore(AddressAttribute.BODY).getFloatScore());
			if(result == 0){
				result = Float.compare(firstStreet.getItemScore(AddressAttribute.STREET_TYPE).getFloatScore(), secondStreet.getItemScore(AddressAttribute.STREET_TYPE).getFloatScore());
				if(result == 0){
					if(secondStreet.getItemScore(AddressAttribute.STREET_DIR).getFloatScore() > 0.95f)
						return Float.compare(firstStreet.getItemScore(AddressAttribute.STREET_DIR).getFloatScore(), secondStreet.getItemScore(AddressAttribute.STREET_DIR).getFloatScore()) < 0;
					else
						return false;
				} else 
					return result < 0;
			} else 
				return result < 0;
		}else
			return false;
	}
	
	/**
	 * Applies the same area checks as worseStreet, plus equal street and cross street whenever
	 * first has them; a null street or cross street on first matches anything.
	 */
	private boolean sameStreet(GeoCodedAddress first, GeoCodedAddress second) {
		if(first.getAddress().getCity() != null && second.getAddress().getCity() != null &&
				!first.getAddress().getCity().equal(second.getAddress().getCity()))
			return false;
		if(first.getAddress().getCounty() != null && second.getAddress().getCounty() != null &&
				!first.getAddress().getCounty().equal(second.getAddress().getCounty()))
			return false;
		if(first.getAddress().getLocality() != null && second.getAddress().getLocality() != null &&
				!first.getAddress().getLocality().equal(second.getAddress().getLocality()))
			return false;
		if(first.getAddress().getState() != null && !first.getAddress().getState().equals(second.getAddress().getState()))
			return false;
		if(first.getAddress().getCountry() != null && !first.getAddress().getCountry().equals(second.getAddress().getCountry()))
			return false;
		if(first.getAddress().getStreet() != null && !first.getAddress().getStreet().equals(second.getAddress().getStreet()))
			return false;
		if(first.getAddress().getXstreet() != null && !first.getAddress().getXstreet().equals(second.getAddress().getXstreet()))
			return false;
		return true;
	}
}
