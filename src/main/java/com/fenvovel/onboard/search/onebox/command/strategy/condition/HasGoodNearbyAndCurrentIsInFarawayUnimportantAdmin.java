/*
 * When uncertain-admin handling is enabled in OneboxConfig, decides whether the current tag can be
 * skipped. It can be skipped when an earlier result with no admin tag was already good enough near
 * the user or in the user's city, and the current tag names a single lesser admin area far from
 * the request location. The request coordinates serve two purposes: they measure the distance to
 * the tag's admin center, and the location context city is used to test earlier results.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Satisfied when a good nearby (or in current city) result without admin tag
 * was already found and the current tag lies in a faraway, unimportant
 * administrative area.
 */
public class HasGoodNearbyAndCurrentIsInFarawayUnimportantAdmin<E extends TagCandidate> 
	implements Condition<E> {
	
	/**
	 * Faraway threshold for the GisHelper.distance from the request location to the admin center:
	 * 100 * 1000 = 100000.
	 */
	private static final double DISTANCE_FARAWAY_ADMIN = 100 * 1000d;
	
	@Override
	public boolean isSatisfied(ConditionContext context,
			RequestWrapper<OneboxRequest> requestWrapper, List<E> t,
			List<Result> results, int index) {
		GeoCode location = new GeoCode(requestWrapper.getRequest().getLat(), requestWrapper.getRequest().getLon());
		if (OneboxConfig.needUncertainAdminHandling()
				&& hasGoodNearbyOrInCity(results, requestWrapper.getRequest().getLocationContext())
				&& isInFarawayUnimportantAdmin(t.get(index), location)) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean hasGoodNearbyOrInCity(List<Result> results, LocationContext locationContext) {
		if (results == null) return false;
		if (results.isEmpty()) return false;
		
		for (Result result : results) {
			// Results whose tag already named an admin area are skipped; only admin-free hits
			// count as proof of a good local match.
			if (StringUtils.isNotEmpty(result.getTagCandidate().getAdminTagString())) continue;
			// POIs need Medium precision and Nearby distance, while addresses need the stricter
			// MediumExact precision but accept the looser Medium distance. Either kind can pass
			// the distance test instead by lying in the current city.
			if (result.isPoi() 
					&& result.getPrecision().betterOrEquals(Precision.Medium)
					&& (result.getDistance().betterOrEquals(Distance.Nearby) || isInCurrentCity(result, locationContext))) {
				return true;
			}
			
			if (result.isAddress() 
					&& result.getPrecision().betterOrEquals(Precision.MediumExact)
					&& (result.getDistance().betterOrEquals(Distance.Medium) || isInCurrentCity(result, locationContext))) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isInCurrentCity(Result result, LocationContext locationContext) {
		String resultCity = null;
		Admin city = locationContext.getCity();
		// The result city comes from the first POI when the place response has any POIs, and
		// otherwise from the first geocoded address. It matches the context city
		// case-insensitively by either its original name or its body.
		if (result.getPlaceResponseWrapper() != null 
				&& result.getPlaceResponseWrapper().getResponse() != null
				&& CollectionUtils.isNotEmpty(result.getPlaceResponseWrapper().getResponse().getPois())) {
			//poi
			resultCity = result.getPlaceResponseWrapper().getResponse().getPois().get(0).getCity();
		} else if (result.getGeocoderResponseWrapper() != null
				&& result.getGeocoderResponseWrapper().getResponse() != null 
				&& CollectionUtils.isNotEmpty(result.getGeocoderResponseWrapper().getResponse().getAddresses())) {
			//address
			resultCity = result.getGeocoderResponseWrapper().getResponse().getAddresses().get(0).getAddress().getCity().getBody();
		}
		return resultCity != null && city != null 
				&& (city.getOriginalName().equalsIgnoreCase(resultCity) 
						|| city.getBody().equalsIgnoreCase(resultCity));
	}
	
	private boolean isInFarawayUnimportantAdmin(TagCandidate t, GeoCode location) {
		boolean hasState = StringUtils.isNotEmpty(t.getState(null));
		boolean hasCity = StringUtils.isNotEmpty(t.getCity(null));
		boolean hasSubCity = StringUtils.isNotEmpty(t.getSubCity(null));
		boolean hasBrand = StringUtils.isNotEmpty(t.getBrand(null));
		boolean hasStreet = StringUtils.isNotEmpty(t.getStreet(null));
		// The tag needs no state, exactly one of city and sub-city, and a brand or a street. For
		// example, city plus street passes, but city plus sub-city plus street fails the XOR.
		if (!hasState &&( hasCity ^ hasSubCity) && (hasBrand || hasStreet)) {
			// Top admins are never treated as unimportant, and without an admin center the
			// distance cannot be judged, so both cases leave the tag searchable.
			if (t.getKnowledgeContext().isTopAdmin()) return false;
			GeoCode adminCenter = t.getKnowledgeContext().getAdminCenter();
			if (adminCenter == null) return false;
			double distance = GisHelper.distance(location, adminCenter);
			if (distance < DISTANCE_FARAWAY_ADMIN) return false;	
			return true;			
		}	
		return false;
	}
}
