/*
 * Scores street candidates on door, street and cross street tokens only, plus a distance item that
 * is always added. Everything else comes from StringScorePolicy's calcScore, which calls the hook
 * here last.
 */
package com.fenvovel.onboard.search.address.score.policy;

import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.util.ConfigUtils;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.score.Score;

import java.util.EnumSet;
import java.util.Set;

public class StreetAnchorScorePolicy extends StringScorePolicy {
	/**
	 * An EnumSet built once and shared by all instances.
	 */
	private static final Set<AddressAttribute> stringScoreTokens = EnumSet.of(
			AddressAttribute.DOOR,
			AddressAttribute.STREET,
			AddressAttribute.CROSS_STREET
			);
	
	private IScorePolicy distanceScore = new DistanceScorePolicy(ConfigUtils.getInstance().getSearchRadiusKM());
	
	public StreetAnchorScorePolicy() {
		// Replaces the inherited default set, so this instance carries only door, street and cross
		// street.
		scoredTokens = stringScoreTokens;
	}

	@Override
	protected Score addMoreItemScore(GeoCodingRequest request,
			GeoCodedAddress address, boolean isFilter,Score score) {
		
		// Unlike the street-admin variant, distance is added with no condition on state or postal
		// code.
		Score itemScore = (isFilter) ? distanceScore.calcFilterScore(request, address) : distanceScore.calcOutputScore(request, address);
		score.addItemScore(AddressAttribute.DISTANCE, itemScore);
		
		return score;
	}

}
