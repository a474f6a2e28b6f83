/*
 * Checks whether a string is a door range for a country. After the filters pass, its formatted
 * form must equal two weighted patterns from "door-range-pattern.txt" joined by a tilde or a
 * hyphen. The patterns are loaded once when the class initializes.
 */
package com.fenvovel.query.knowledge.address.doornumber.extend;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.address.doornumber.filter.FilterFactory;
import com.fenvovel.query.knowledge.address.doornumber.filter.IFilter;
import com.fenvovel.search.knowledge.util.DoorHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class ExtendDoorRangeIdentifier {
	
	private static Map<ACCountry, List<ExtendDoorPattern>> countryDoorRangeMapper = new HashMap<ACCountry, List<ExtendDoorPattern>>();

	/**
	 * Every tilde combination is tried before any hyphen combination.
	 */
	private static List<String> DOOR_RANGE_SEPERATOR =Arrays.asList("~","-");
	
	static {
		synchronized (ExtendDoorRangeIdentifier.class) {
			countryDoorRangeMapper = DoorHelper.getCountryDoorNumberMapper("door-range-pattern.txt");
		}
	}

	public static DoorMatchedStatus isDoorRange(ACCountry country, String doorRange) {
		// for some hard code filter
		List<IFilter> filters = FilterFactory.getFilters(country);
		for (IFilter iFilter : filters) {
			if (iFilter.hit(doorRange)) {
				return new DoorMatchedStatus(false, 0);
			}
		}
		String format = DoorHelper.formatDoorNumber(doorRange);
		List<ExtendDoorPattern> patterns = countryDoorRangeMapper.get(country);
		if (CollectionUtils.isNotEmpty(patterns)) {
			for (String seperator : DOOR_RANGE_SEPERATOR) {
				for (ExtendDoorPattern patternPair1 : patterns) {
					// Builds every ordered pair, including a pattern paired with itself, giving n
					// squared candidates per separator. For example, with P1 weighted 0.5 and P2
					// weighted 0.8, a formatted "P1~P2" matches and reports max(0.5, 0.8) = 0.8.
					for (ExtendDoorPattern patternPair2 : patterns) {
						StringBuffer sb = new StringBuffer();
						sb.append(patternPair1.getDoorPattern()).append(seperator).append(patternPair2.getDoorPattern());
						if (format.equalsIgnoreCase(sb.toString())) {
							return new DoorMatchedStatus(true,
									Math.max(patternPair1.getWeight(), patternPair2.getWeight()));
						}
					}
				}
			}
		}
		return new DoorMatchedStatus(false, 0);

	}
}
