/*
 * Builds the door-number filters for a country, with the shared leading-zero filter always first
 * and then any filters mapped to that country.
 */
package com.fenvovel.query.knowledge.address.doornumber.filter;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class FilterFactory {
    private final static IFilter DEFAULT_FILTER = new LeadingZeroFilter();
    private static Map<ACCountry, List<IFilter>> filterMapper = new HashMap<>();

    public static List<IFilter> getFilters(ACCountry country){
        // A new list is built on each call, so callers can add to it without changing the shared
        // map.
        List<IFilter> ret = new ArrayList<>();
        ret.add(DEFAULT_FILTER);
        // A null or empty country entry adds nothing beyond the default filter.
        List<IFilter> countrySpecific = filterMapper.get(country);
        if(CollectionUtils.isNotEmpty(countrySpecific)){
            ret.addAll(countrySpecific);
        }
        return ret;
    }
}
