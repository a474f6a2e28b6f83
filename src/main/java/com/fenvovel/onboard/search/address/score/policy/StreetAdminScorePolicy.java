/*
 * Adds a distance item to the string score of street candidates, but only when the request gives
 * neither a state nor a postal code. Its distance scorer is built once from the configured search
 * radius, when the instance is created.
 */
package com.fenvovel.onboard.search.address.score.policy;

import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.util.ConfigUtils;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.score.Score;

public class StreetAdminScorePolicy extends StringScorePolicy{
	
	/**
	 * The configured radius is read once here. A later change to the configuration does not reach
	 * this instance.
	 */
	IScorePolicy distanceScore = new DistanceScorePolicy(ConfigUtils.getInstance().getSearchRadiusKM());

	@Override
	protected Score addMoreItemScore(GeoCodingRequest request, GeoCodedAddress address,
			boolean isFilter, Score score) {
		// If the request has a state or a postal code, no distance item is added and the string
		// score is returned unchanged.
		if( request.getStdAddress().getState() == null && request.getStdAddress().getPostalcode() == null ) {
			double distance = address.getDistance();
			// The filter and output passes each choose the matching distance curve. Both branches
			// below then record it under DISTANCE.
			Score itemScore = (isFilter) ? distanceScore.calcFilterScore(request, address) : distanceScore.calcOutputScore(request, address);
			
			if(distance > ConfigUtils.getInstance().getSearchRadiusKM()*1000) {
				score.addItemScore(AddressAttribute.DISTANCE, itemScore);
			} else {
				score.addItemScore(AddressAttribute.DISTANCE, itemScore);
			}
		}
		return score;
	}

	private Score reduceScore4ImportantCity(double distance, int distanceLimit) {
		double score = 0.85 - (distance - distanceLimit) * 0.0000001 ;
		return new Score((float)score);
	}

}
