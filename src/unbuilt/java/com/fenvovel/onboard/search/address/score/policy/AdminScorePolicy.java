/*
 * Adds admin-specific items to string scores for city, locality, county, zip and state candidates.
 * Zip and state candidates keep the plain string score. Other candidates get a distance item only
 * when they lie beyond the search radius, no state or postal code pins them, and they are not a
 * top city. A city search that hits a locality also gets an address-type item and a
 * locality-against-city score.
 */
package com.fenvovel.onboard.search.address.score.policy;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.util.ConfigUtils;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.score.RichFieldScorer;
import com.fenvovel.onboard.search.address.score.Score;

public class AdminScorePolicy extends StringScorePolicy{
	
	/**
	 * The distance scorer is built once per instance from the configured radius in kilometres.
	 */
	private IScorePolicy distanceScore = new DistanceScorePolicy(ConfigUtils.getInstance().getSearchRadiusKM());

	@Override
	protected Score addMoreItemScore(GeoCodingRequest request, GeoCodedAddress address,
			boolean isFilter, Score score) {
		// Zip and state candidates return before any distance or type item is added.
		if(address.getAddressType() == AddressType.ZIP || address.getAddressType() == AddressType.STATE) {
			return score;
		}
		
		// All three conditions must hold for the distance item. With a radius of 5, a candidate at
		// 12000 that is not unique and not a top city gets 0.5 - 7000 * 0.0000001 = 0.4993 on
		// output.
		if( !isUniqueAdminFound(request, address) && address.getDistance() > ConfigUtils.getInstance().getSearchRadiusKM() *1000 && address.getAddressType() != AddressType.TOP_CITY ) {
			Score itemScore = (isFilter) ? distanceScore.calcFilterScore(request, address) : distanceScore.calcOutputScore(request, address);
			score.addItemScore(AddressAttribute.DISTANCE, itemScore);
		}
		
		if( request.getType() == GeoCodingRequest.SearchType.CITY && address.getAddressType() == AddressType.LOCALITY ) {
			// A locality returned for a city search is recorded with a fixed 0.5 ADDRESS_TYPE
			// item.
			score.addItemScore(AddressAttribute.ADDRESS_TYPE, new Score(0.5f));
			
			//TODO We need to reduce city score
			StdAddress inputAddress=request.getStdAddress();
	    	StdAddress candidateAddress=address.getAddress();
			if(inputAddress.getCity() != null && candidateAddress.getLocality() != null) {
				ACCountry country=inputAddress.getCountry();
				//TODO why not pass the language in GeocodingReques
				ACLanguage language=inputAddress.getLanguage()!=null?inputAddress.getLanguage():country.getLanguages().get(0);
				// The request's city is scored against the candidate's rich locality, because the
				// candidate carries its name as a locality.
				Score itemScore = RichFieldScorer.scoreLocality(address.getRichAddress().getLocality(), inputAddress.getCity(), country, language); 
				score.addItemScore(AddressAttribute.LOCALITY, itemScore);
			}
		}
		return score;
	}


	/**
	 * Counts the candidate as pinned when the request and candidate states are equal, or failing
	 * that their postal codes are equal. A null on either side skips that check.
	 */
	protected boolean isUniqueAdminFound(GeoCodingRequest request, GeoCodedAddress address) {
		NormalizeName requestState = request.getStdAddress().getState();
		NormalizeName adminState = address.getAddress().getState();
		if( requestState != null && adminState != null && requestState.equals(adminState)) {
			return true;
		}
		
		NormalizeName requestPostalCode = request.getStdAddress().getPostalcode();
		PostalCode adminPostalCode = address.getAddress().getPostalcode();
		if( requestPostalCode != null && adminPostalCode != null && requestPostalCode.equals(adminPostalCode)) {
			return true;
		}
		
		return false;
	}

}
