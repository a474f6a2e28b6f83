/*
 * Reads the comma-separated facet setting from the search configuration and turns it into facet
 * types, or null when the setting is empty.
 */
package com.fenvovel.onboard.commons.config;

import com.fenvovel.entity.service.commons.v4.datatypes.FacetType;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FacetConfig {
    private static final String FACETS_RETURN_IN_SEARCHRE = "facets.return.in.search";

    public static List<FacetType> getFacets() {
        String facets = SearchConfig.getConf().getString(FACETS_RETURN_IN_SEARCHRE);
        if (StringUtils.isEmpty(facets))
            return null;
        else {
            // Parts are passed untrimmed, so "a, b" gives "a" and " b".
            return FacetType.fromString(Arrays.asList(facets.split(",")));
        }
    }
}
