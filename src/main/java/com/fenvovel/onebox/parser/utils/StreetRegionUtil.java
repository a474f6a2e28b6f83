/*
 * Builds the set of street regions to search for a parsed query. Candidate countries are resolved
 * first: the path's own country, then knowledge or parser-context countries, then the request's
 * location context. For a country the config marks as a sub-region, the whole country is used as
 * one region. For any other country, regions are built from the states StateFinder.getStates
 * returns. The per-country results are merged into one set.
 */
package com.fenvovel.onebox.parser.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@Deprecated
public class StreetRegionUtil {

    private StreetRegionUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * getCountries returns a list in every branch, so the assert holds; it is checked only when
     * assertions are enabled. An empty country list gives an empty set.
     */
    @Deprecated
    public static Set<StreetRegion> getStreetRegionsForNearbyCountries(ParsedPath path, ParserRequest request, ParserContext parserContext) {
        List<String> currentCountries = getCountries(path, request, parserContext);
        assert (currentCountries != null);
        return getStreetRegionsForAllCountries(path, request, parserContext, currentCountries);
    }

    private static Set<StreetRegion> getStreetRegionsForAllCountries(ParsedPath path,
                                                                     ParserRequest request,
                                                                     ParserContext parserContext,
                                                                     List<String> countries) {

        Set<StreetRegion> streetRegions = new HashSet<StreetRegion>();
        for (String country : countries) {
            Set<StreetRegion> streetRegionForCountry = getStreetRegions(path, request, parserContext, country);
            if (!streetRegionForCountry.isEmpty()) {
                streetRegions.addAll(streetRegionForCountry);
            }
        }
        return streetRegions;
    }

    /**
     * For a sub-region country, one region with a null state stands for the whole country.
     * Otherwise states come from StateFinder using the request language; they depend on the path
     * and request rather than on this country argument, and each state's own country is used.
     * Unnamed states, such as the State(country, null) placeholders, are skipped, and null regions
     * from the config helper are dropped.
     */
    private static Set<StreetRegion> getStreetRegions(ParsedPath path, ParserRequest request, ParserContext parserContext, String country) {
        boolean isCountrySubRegion = StreetRegionConfigHelper.isCountrySubRegion(country);
        Set<StreetRegion> streetRegions = new HashSet<StreetRegion>();
        if (isCountrySubRegion) {
            streetRegions.add(StreetRegionConfigHelper.createFromCountryState(country, null));
        } else {
            List<State> regions = StateFinder.getStates(path, request, parserContext, getAcLanguage(request));
            if (regions == null) {
                return streetRegions;
            }

            for (State region : regions) {
                if (StringUtils.isEmpty(region.getName())) {
                    continue;
                }

                StreetRegion streetRegion =
                    StreetRegionConfigHelper.createFromCountryState(region.getCountry().getIso3Name(), region.getName());
                if (streetRegion != null) {
                    streetRegions.add(streetRegion);
                }
            }
        }

        return streetRegions;
    }

    /**
     * Returns null when the request has no locale, and with a null language StateFinder's city and
     * locality lookups return no named states. A locale whose language maps to no ACLanguage falls
     * back to ENGLISH.
     */
    private static ACLanguage getAcLanguage(ParserRequest request) {
        ACLanguage acLanguage = null;
        if (request.getLocale() != null) {
            acLanguage =
                ACLanguage.parse(LanguageCode.getISO6392BLanguageCode(request.getLocale().getLanguage()));
            if (acLanguage == null) {
                acLanguage = ACLanguage.ENGLISH;
            }
        }
        return acLanguage;
    }

    /**
     * A country string taken from the path wins and is used alone. Because getKnownCountries
     * already falls back to the parser-context countries, the location-context country is reached
     * only when both of those are empty.
     */
    private static List<String> getCountries(ParsedPath path, ParserRequest request, ParserContext parserContext) {
        String countryInQuery = PathUtils.getCountry(path);
        if (countryInQuery != null) { //exist country in query, just use it.
            return Arrays.asList(countryInQuery);
        }

        List<String> countryFromKnowledge = getKnownCountries(path, parserContext);
        if (!countryFromKnowledge.isEmpty()) {
            return countryFromKnowledge;
        }

        if (request.getLocationContext() != null
            && request.getLocationContext().getAcCountry() != null) {
            return Arrays.asList(request.getLocationContext().getAcCountry().getIso3Name());
        }

        return Collections.emptyList();
    }

    /**
     * Reads the path's knowledge countries, or the parser context's countries when those are null
     * or empty, and maps them to ISO3 names in a new list.
     */
    private static List<String> getKnownCountries(ParsedPath path, ParserContext parserContext) {
        List<ACCountry> countryInfoList = path.getCountryFromKnowledge();
        if (CollectionUtils.isEmpty(countryInfoList)) {
            countryInfoList = new ArrayList<ACCountry>();
            if (CollectionUtils.isNotEmpty(parserContext.getCountries())) {
                countryInfoList.addAll(parserContext.getCountries());
            }
        }

        List<String> countries = new ArrayList<String>();
        for (ACCountry country : countryInfoList) {
            countries.add(country.getIso3Name());
        }
        return countries;
    }
}
