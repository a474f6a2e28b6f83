/*
 * Checks whether a string is a door number for a country. It compares the formatted string with
 * that country's weighted patterns, which are loaded once from "door-number-pattern.txt" when the
 * class initializes.
 */
package com.fenvovel.query.knowledge.address.doornumber.extend;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.address.doornumber.filter.FilterFactory;
import com.fenvovel.query.knowledge.address.doornumber.filter.IFilter;
import com.fenvovel.search.knowledge.util.DoorHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class ExtendDoorNumberIdentifier {

	private static Map<ACCountry, List<ExtendDoorPattern>> countryDoorMapper = new HashMap<ACCountry, List<ExtendDoorPattern>>();

	static {
		synchronized (ExtendDoorNumberIdentifier.class) {
			countryDoorMapper = DoorHelper.getCountryDoorNumberMapper("door-number-pattern.txt");
		}
	}

	public static DoorMatchedStatus isDoorNumber(ACCountry country, String doorNumber) {
		
		// for some hard code filter
		List<IFilter> filters = FilterFactory.getFilters(country);
		// A hit from any hard-coded filter rejects the input before formatting and returns false
		// with weight 0.
		for (IFilter iFilter : filters) {
			if (iFilter.hit(doorNumber)) {
				return new DoorMatchedStatus(false, 0);
			}
		}
		String format = DoorHelper.formatDoorNumber(doorNumber);
		List<ExtendDoorPattern> patterns = countryDoorMapper.get(country);
		// A country with no entry or an empty list gets no match. Otherwise the first pattern
		// equal to the formatted string, ignoring case, supplies the weight, so list order decides
		// among duplicates.
		if (CollectionUtils.isNotEmpty(patterns)) {
			for (ExtendDoorPattern patternPair : patterns) {
				if (format.equalsIgnoreCase(patternPair.getDoorPattern())){
					return new DoorMatchedStatus(true, patternPair.getWeight());
				}
			}
		}
		return new DoorMatchedStatus(false, 0);
	}
}
