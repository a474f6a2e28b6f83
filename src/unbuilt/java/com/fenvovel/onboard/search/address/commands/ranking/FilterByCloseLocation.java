/*
 * Merges street and cross-street results that lie close together, keeping one address per cluster.
 * removeBadResult walks the list in order and compares each address with the first kept address
 * within limitedDistance, and isBetter decides which of the two stays. Addresses with no kept
 * neighbour in range are kept as new entries.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.helper.GisHelper;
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

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

public class FilterByCloseLocation extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
	/**
	 * Radius in the units GisHelper.distance returns; two results closer than this count as the
	 * same place.
	 */
	private double limitedDistance = 50.0;
	private static StringDistance sd = new LevensteinDistance();

	@Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper) {
        // Runs only for STREET or XSTREET searches, never for city intent, only with two or more
        // results, and not for street searches that carry a door number.
        return (requestWrapper.getRequest().getType() != GeoCodingRequest.SearchType.STREET &&
                requestWrapper.getRequest().getType() != GeoCodingRequest.SearchType.XSTREET) ||
                requestWrapper.getRequest().getIntent() == Intent.CITY ||
                responseWrapper.getResponse() == null ||
                responseWrapper.getResponse().getAddresses() == null ||
                responseWrapper.getResponse().getAddresses().size() < 2 ||
				(requestWrapper.getRequest().getType() == GeoCodingRequest.SearchType.STREET && !StringUtils.isBlank(requestWrapper.getRequest().getAddress().getDoor()));
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper,
                             ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
		responseWrapper.getResponse().setAddresses(removeBadResult(responseWrapper.getResponse().getAddresses(), requestWrapper.getRequest()));
	}

	private List<GeoCodedAddress> removeBadResult(List<GeoCodedAddress> list, GeoCodingRequest request){
		List<GeoCodedAddress> result = new ArrayList<>();
		for(GeoCodedAddress baseAddr : list){
			boolean checked = false;
			// Only the first kept address in range is compared, so an address close to several
			// kept ones competes with just one of them.
			for(GeoCodedAddress addr : result){
				if(GisHelper.distance(baseAddr.getLocation(), addr.getLocation()) < limitedDistance){
					if(isBetter(baseAddr, addr, request)){
						// The winner is removed and appended, so it moves to the end of the kept
						// list; the break right after stops the for-each from continuing over the
						// modified list.
						result.remove(addr);
						result.add(baseAddr);
					}
					checked = true;
					break;
				}
			}
			if(!checked)
				result.add(baseAddr);
		}
		return result;
	}

	/**
	 *
	 * @param first
	 * @param second
	 * @return true if first one is better
	 */
	private boolean isBetter(GeoCodedAddress first, GeoCodedAddress second, GeoCodingRequest request){
		// A strictly higher STREET score decides at once; ties or a missing score fall through.
		Score firstScore = first.getScore().getItemScore(AddressAttribute.STREET);
		Score secondScore = second.getScore().getItemScore(AddressAttribute.STREET);
		if(firstScore != null && secondScore != null && Float.compare(firstScore.getFloatScore(), secondScore.getFloatScore()) > 0)
			return true;
		if(firstScore != null && secondScore != null && Float.compare(firstScore.getFloatScore(), secondScore.getFloatScore()) < 0)
			return false;
		// For cross-street requests, only a higher CROSS_STREET score decides; a lower one still
		// falls through to name similarity.
		if(request.getType() == GeoCodingRequest.SearchType.XSTREET){
			firstScore = first.getScore().getItemScore(AddressAttribute.CROSS_STREET);
			secondScore = second.getScore().getItemScore(AddressAttribute.CROSS_STREET);
			if(firstScore != null && secondScore != null && Float.compare(firstScore.getFloatScore(), secondScore.getFloatScore()) > 0)
				return true;
		}
		// Lucene's LevensteinDistance returns a similarity from 0 to 1, with 1 for identical
		// strings, so the name closer to the requested street wins. For example, request "main st"
		// gives 1.0 for "Main St" and 0.875 for "Maine St". Equal similarity returns false, which
		// keeps the address already in the result.
		float firstDistance = sd.getDistance(first.getAddress().getStreet().getOriginalName().toLowerCase(), request.getAddress().getStreet().toLowerCase());
		float secondDistance = sd.getDistance(second.getAddress().getStreet().getOriginalName().toLowerCase(), request.getAddress().getStreet().toLowerCase());
		if(Float.compare(firstDistance, secondDistance) > 0)
			return true;
		return false;
	}
}
