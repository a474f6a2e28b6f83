/*
 * Builds the door-number filter list for a country. The shared leading-zero filter always comes
 * first, followed by any filters held for that country in the static map.
 */
package com.fenvovel.query.knowledge.address.doornumber.filter;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class FilterFactory {

	private static final IFilter DEFAULT_FILTER = new LeadingZeroFilter();
	private static Map<ACCountry, List<IFilter>> filterMapper = new HashMap<>();

	public static List<IFilter> getFilters(ACCountry country) {
		List<IFilter> filters = new ArrayList<>();
		filters.add(DEFAULT_FILTER);
		// A null country, a country with no entry, or an empty entry yields only the default
		// filter.
		List<IFilter> countryFilters = filterMapper.get(country);
		if (CollectionUtils.isNotEmpty(countryFilters)) {
			filters.addAll(countryFilters);
		}
		return filters;
	}

}
