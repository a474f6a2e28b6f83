/*
 * Chooses which scoring policy applies to a candidate, based on its address type and on the
 * request's no-admin flag. Four policies are held as static singletons and shared by every
 * request. Prefix policies are new wrappers around one of those singletons.
 */
package com.fenvovel.onboard.search.address.score.policy;

import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;

public class ScorePolicyFactory {
	private static final IScorePolicy adminScorePolicy = new AdminScorePolicy();
	private static final IScorePolicy streetAnchorScorePolicy = new StreetAnchorScorePolicy();
	private static final IScorePolicy streetAdminScorePolicy = new StreetAdminScorePolicy();
	private static final IScorePolicy stringScorePolicy = new StringScorePolicy();

	public static IScorePolicy getScorePolicy(GeoCodingRequest request, GeoCodedAddress address) {
		// A null candidate falls back to plain string scoring before its type is read.
		if (address == null) {
			return stringScorePolicy;
		}
		AddressType type = address.getAddressType();

		// Switching on a null address type throws a NullPointerException.
		switch (type) {
		case CITY:
		case SALVAGE_CITY:
		case TOP_CITY:
		case ZIP:
		case STATE:
		case LOCALITY:
		case SALVAGE_LOCALITY:
		case COUNTY:
			return adminScorePolicy;
		case STREET:
		case CROSS_STREET:
			// For street and cross street candidates, requests flagged no-admin get the policy
			// that always adds distance. Other requests get the one that adds distance only when
			// state and postal code are both absent.
			if (request.isNoAdmin()) {
				return streetAnchorScorePolicy;
			} else {
				return streetAdminScorePolicy;
			}

		default: {
			return stringScorePolicy;
		}
		}

	}

	public static IScorePolicy getPrefixScorePolicy(GeoCodingRequest request, GeoCodedAddress address) {
		// Each call creates a new wrapper, but the wrapped policy is still a shared singleton.
		return new PrefixScorePolicy(getScorePolicy(request, address));
	}

}
