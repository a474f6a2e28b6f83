/*
 * Derives a PlaceSource from a POI's vendor ids by finding an id that starts, ignoring case, with
 * one of three known prefixes.
 */
package com.fenvovel.entity.bindings.android.embedded.converter;

import com.fenvovel.entity.service.model.v4.PlaceSource;
import com.fenvovel.entity.service.model.v4.PlaceSourceType;
import com.fenvovel.onboard.commons.datatypes.POI;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class PlaceSourceConverter {
	public static String SIRIRUS_THEATER = "SITB";
	public static String SIRIRUS_FUEL = "SIFB";
	public static String SIRIRUS_CHARGING = "SIEV";

	public static PlaceSource convertPlaceSource(POI poi) {
		PlaceSource placeSource = null;
		PlaceSourceType sourceType = null;
		String sourceId = null;
		Set<String> vendorIds = poi.getVendorId();
		if (vendorIds != null) {
			// Empty ids are skipped and the first matching id wins, so when several match, the
			// set's iteration order decides; for example, "sifb12" gives SiriusFuel with id
			// "sifb12".
			for (String vendorId : vendorIds) {
				if (StringUtils.isNotEmpty(vendorId)) {
					sourceId = vendorId;
					if (StringUtils.startsWithIgnoreCase(vendorId, SIRIRUS_THEATER)) {
						sourceType = PlaceSourceType.SiriusTheater;
						break;
					} else if (StringUtils.startsWithIgnoreCase(vendorId, SIRIRUS_FUEL)) {
						sourceType = PlaceSourceType.SiriusFuel;
						break;
					} else if (StringUtils.startsWithIgnoreCase(vendorId, SIRIRUS_CHARGING)) {
						sourceType = PlaceSourceType.SiriusChargeStation;
						break;
					}
				}
			}
		}
		// sourceId may hold a non-matching id here, but it is dropped and null is returned when no
		// prefix matched.
		if (sourceType != null) {
			placeSource = new PlaceSource(sourceType, sourceId);
		}
		return placeSource;
	}
}
