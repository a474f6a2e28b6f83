/*
 * Works out which street regions a street, cross-street or reverse-geocoding search should cover.
 * Each country's region type, "country" or "state", comes from a properties file that the static
 * block loads once into a shared map. Every entry point first normalizes the country to a
 * lower-case ISO2 name, or to lower-cased raw text when ACCountry cannot parse it. It then looks
 * up the region type, using the default entry for countries not in the map. A country-level
 * country becomes its own region; a state-level country gets its states from the admin searchers,
 * by state string, postal code, city, anchor point or coordinates. Country filters are turned into
 * a Lucene query or applied to country lists.
 */
package com.fenvovel.onboard.search.address.helper;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.lucene.core.builder.term.CountryTermBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.request.filter.CountryFilter;
import com.fenvovel.onboard.commons.request.filter.FilterType;
import com.fenvovel.onboard.commons.utils.LocalConnection;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Maps each lower-cased, normalized country from search/streetregion.properties to its region
 * type, "country" or "state", plus one default entry.
 */
public class StreetRegionConfigHelper {

    /**
     * Keys are normalized country names and values are the raw region-type strings from the
     * properties file. The map is written only in the static block and afterwards only read,
     * through isValidCountry and getSubRegionType.
     */
    private static Map<String, String> regionMap = new HashMap<>();

    private static String STREETREGION_COUNTRY = "country";
    private static String STREETREGION_STATE = "state";

    /**
     * The key of the fallback entry; it is normalized like any country before lookup, so the
     * properties key must normalize to the same string.
     */
    private static String DEFAULT_COUNTRY_NAME = "DEFAULT";

    static {
        URL url = null;
        // The properties file is read once, when the class is initialized, before any static
        // method here can run.
        Configuration conf = new PropertiesConfiguration();
        try {
            // The resource is found through LocalConnection's class loader, so the file must be on
            // that loader's classpath under this relative path.
            url = LocalConnection.class.getClassLoader()
                    .getResource("search/streetregion.properties");
            ((PropertiesConfiguration) conf).load(url);
        } catch (ConfigurationException e) {
            // A load failure is rethrown unchecked, so class initialization fails and every later
            // use of this class fails with it.
            throw new IllegalStateException(e);
        }

        // If two keys normalize to the same code, the one put last overwrites the other.
        Iterator<String> keyIter = conf.getKeys();
        while (keyIter.hasNext()) {
            String country = keyIter.next();
            // Keys go through the same normalization as lookups, otherwise a lookup by "US" would
            // miss a key written "us".
            regionMap.put(normalizedCountry(country), (String) conf.getString(country));
        }

    }

    /**
     * A country-level country uses its own code as the region; a state-level country uses the
     * given state as is, unverified; any other type yields null.
     */
    public static StreetRegion createFromCountryState(String country, String state) {
        // The region type is looked up with the normalized code, and that same code becomes the
        // country of the region; for example, "us" with type "country" gives a region whose
        // country and region are both "us".
        String countryCode = normalizedCountry(country);
        String regionType = getSubRegionType(countryCode);
        if (regionType.equalsIgnoreCase(STREETREGION_COUNTRY)) {
            return new StreetRegion(countryCode, countryCode);
        } else if (regionType.equalsIgnoreCase(STREETREGION_STATE)) {
            return new StreetRegion(countryCode, state);
        }

        return null;
    }

    /**
     * Returns null for other search types, a blank country or an unknown region type; a
     * state-level country with no resolvable state gives an empty list, not null.
     */
    public static List<StreetRegion> getStreetRegions(GeoCodingRequest request) {
        // Only street and cross street searches have street regions
        if (request.getType() != GeoCodingRequest.SearchType.STREET
                && request.getType() != GeoCodingRequest.SearchType.XSTREET) {
            return null;
        }
        // normalizedCountry returns blank input unchanged, so the blank check below still catches
        // a missing country after normalization.
        String country = normalizedCountry(request.getAddress().getCountry());
        if (StringUtils.isBlank(country)) {
            return null;
        }

        // check country
        String regionType = getSubRegionType(country);
        if (regionType.equalsIgnoreCase(STREETREGION_COUNTRY)) {
            // A country-level country always yields exactly one region, keyed by the country
            // itself.
            StreetRegion region = new StreetRegion(country, country);
            return Arrays.asList(region);
        } else if (regionType.equalsIgnoreCase(STREETREGION_STATE)) {
            // Country is state level
            Collection<String> states = getStateList(request);

            // When getStateList returns null, this list stays empty, so state-level countries with
            // no resolvable state get an empty list rather than null.
            List<StreetRegion> regions = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(states)) {
                for (String currState : states) {
                    regions.add(new StreetRegion(country, currState));
                }
            }
            return regions;
        }
        return null;
    }

    /**
     * Unlike the request overload, the state must resolve through the admin searcher, or null is
     * returned.
     */
    public static List<StreetRegion> getStreetRegions(String country, String state) {
        // Here the blank check runs before normalization, on the raw argument.
        if (StringUtils.isBlank(country)) {
            return null;
        }
        country = normalizedCountry(country);
        String regionType = getSubRegionType(country);
        if (regionType.equalsIgnoreCase(STREETREGION_COUNTRY)) {
            StreetRegion region = new StreetRegion(country, country);
            return Arrays.asList(region);
        } else if (regionType.equalsIgnoreCase(STREETREGION_STATE)) {
            if (StringUtils.isBlank(state)) {
                return null;
            }
            // The already-normalized lower-case code is what gets parsed for the state lookup.
            ACCountry acCountry = ACCountry.parse(country);
            String stateVerified = AddressSearcherFactory.getAddressAdminSearcher()
                    .getStateByStateString(state, acCountry);
            if (StringUtils.isBlank(stateVerified)) {
                return null;
            }
            StreetRegion region = new StreetRegion(country, stateVerified);
            return Arrays.asList(region);
        }
        return null;
    }

    public static List<StreetRegion> getStreetRegions(GeoCode anchorPoint, int radius) {
        // The anchor point is copied into a new GeoCode for the country lookups; the original
        // anchorPoint is still passed to getStates below.
        GeoCode geo = new GeoCode(anchorPoint.getLatitude(), anchorPoint.getLongitude());
        // Countries within the radius are tried first; only when there are none does it fall back
        // to the nearest countries.
        Collection<ACCountry> nearbyCountries = SearcherFactory.getAdminSearcher()
                .getWithinCountries(geo, radius);
        if (CollectionUtils.isEmpty(nearbyCountries)) {
            nearbyCountries = SearcherFactory.getAdminSearcher().getNearByCountries(geo);
            if (CollectionUtils.isEmpty(nearbyCountries)) {
                return null;
            }
        }
        // Every nearby country is normalized to lower-case ISO2 before its region type is looked
        // up.
        List<String> countries = new ArrayList<>();
        for (ACCountry ac : nearbyCountries) {
            countries.add(normalizedCountry(ac.getIso2Name()));
        }

        List<StreetRegion> regionList = new ArrayList<>();
        for (String country : countries) {
            String regionType = getSubRegionType(country);
            if (regionType.equalsIgnoreCase(STREETREGION_COUNTRY)) {
                regionList.add(new StreetRegion(country, country));
            } else if (regionType.equalsIgnoreCase(STREETREGION_STATE)) {
                // States come from the anchor point, not per country, so two state-level countries
                // add the same lookup twice.
                List<StreetRegion> states = convertStateToStreetRegion(AddressSearcherFactory
                        .getAddressAdminSearcher().getStates(anchorPoint));
                if (CollectionUtils.isNotEmpty(states)) {
                    regionList.addAll(states);
                }
            }
        }
        // Null rather than an empty list is returned when no country yields a region, for example
        // when every state lookup comes back empty.
        if (CollectionUtils.isNotEmpty(regionList)) {
            return regionList;
        }
        return null;
    }

    /**
     * Get list of states based on State/Postal code/City/nearby states.
     */
    private static List<String> getStateList(GeoCodingRequest request) {
        // The raw request country is parsed here, not the normalized form used by the caller.
        ACCountry acc = ACCountry.parse(request.getAddress().getCountry());
        // check state
        if (StringUtils.isNotEmpty(request.getAddress().getState())) {
            // An explicit state that resolves wins outright and is returned alone; the postal
            // code, city and anchor point are then not consulted.
            String state = AddressSearcherFactory.getAddressAdminSearcher()
                    .getStateByStateString(request.getAddress().getState(), acc);
            if (StringUtils.isNotBlank(state)) {
                return Arrays.asList(state);
            }
        }

        // Postal-code and city states are gathered into one list, with the postal-code state
        // first.
        List<String> states = new ArrayList<>();
        // check postalcode
        if (StringUtils.isNotEmpty(request.getAddress().getPostalcode())
                && null != request.getStdAddress().getPostalcode() && StringUtils
                        .isNotEmpty(request.getStdAddress().getPostalcode().getBody())) {
            String state = AddressSearcherFactory.getAddressAdminSearcher().getStateByPostalCode(
                    request.getStdAddress().getPostalcode().getBody(), acc);
            if (StringUtils.isNotBlank(state)) {
                states.add(state);
            }
        }
        // check city
        if (StringUtils.isNotEmpty(request.getAddress().getCity())
                || StringUtils.isNotEmpty(request.getAddress().getLocalityOrCity())) {
            Collection<String> s = AddressSearcherFactory.getAddressAdminSearcher()
                    .getStatesByCity(request, acc);
            if (CollectionUtils.isNotEmpty(s)) {
                for (String state : s) {
                    // The contains check keeps the order of first appearance and drops states
                    // already found by postal code or by an earlier city match.
                    if (!states.contains(state)) {
                        states.add(state);
                    }
                }
            }
        }
        // The anchor point is only a fallback, used when neither the postal code nor the city gave
        // any state.
        if (!CollectionUtils.isEmpty(states)) {
            return states;
        }
        // check anchor point
        if (null != request.getAnchorpoint() && request.getAnchorpoint().isValid()) {
            Collection<String> s = AddressSearcherFactory.getAddressAdminSearcher()
                    .getNearByStates(request.getAnchorpoint(), acc);
            if (CollectionUtils.isNotEmpty(s)) {
                // The searcher's collection is copied into a new list so the return type is a
                // List.
                return new ArrayList<String>(s);
            }
        }

        // Null here means no source yielded a state; the request overload of getStreetRegions
        // turns that into an empty region list.
        return null;
    }

    /**
     * build country filter query.
     */
    public static Query buildCountryFilterQuery(CountryFilter countryFilter) {
        // A missing filter or a filter with no items gives no query at all, rather than an empty
        // one.
        if (null == countryFilter || CollectionUtils.isEmpty(countryFilter.getFilterItems())) {
            return null;
        }
        // SHOULD is kept for ALLOW and any other filter type.
        BooleanClause.Occur occur = BooleanClause.Occur.SHOULD;
        switch (countryFilter.getFilterType()) {
            case ALLOW:
                occur = BooleanClause.Occur.SHOULD;
                break;
            case DISALLOW:
                occur = BooleanClause.Occur.MUST_NOT;
                break;
            default:
                break;
        }

        // Unparseable items are skipped, so the result may be an empty query; a query holding only
        // MUST_NOT clauses matches nothing by itself.
        BooleanQuery query = new BooleanQuery();
        for (String country : countryFilter.getFilterItems()) {
            // Filter items that ACCountry cannot parse are skipped silently.
            ACCountry acCountry = ACCountry.parse(country);
            if (null == acCountry) {
                continue;
            }
            // Each parsed country becomes a term on the indexed country field of the admin schema,
            // added with the same occur flag.
            Term term = CountryTermBuilder.buildTerm(AddressSchema.STR_INDEXED_COUNTRY, acCountry,
                    AddressSchema.getAdminSchemaName());
            query.add(new TermQuery(term), occur);
        }
        return query;
    }

    /**
     * Keep the countries of countryList allowed by the countryFilter, as ISO3 names.
     */
    public static List<String> updateCountryListByCountryFilter(List<String> countryList,
            CountryFilter countryFilter) {
        // With no countries or no filter, the input list is returned as is, so its names keep
        // their original form instead of becoming ISO3.
        if (CollectionUtils.isEmpty(countryList) || null == countryFilter) {
            return countryList;
        }

        List<ACCountry> acCountries = convertStringToACCountry(countryFilter.getFilterItems());
        // Countries in the list that cannot be parsed are dropped before filtering, and duplicates
        // in the list are kept.
        List<ACCountry> countryList2 = convertStringToACCountry(countryList);
        List<ACCountry> newACCountryList = new ArrayList<>();
        // Because && binds tighter than ||, a country is kept when it is listed under ALLOW or not
        // listed under DISALLOW; any other filter type keeps none. For example, list [us, ca] with
        // ALLOW [US] keeps only the US entry, as its ISO3 name.
        for (ACCountry country : countryList2) {
            if (acCountries.contains(country) && FilterType.ALLOW.equals(countryFilter.getFilterType())
                    || !acCountries.contains(country)
                            && FilterType.DISALLOW.equals(countryFilter.getFilterType())) {
                newACCountryList.add(country);
            }
        }
        return convertACCountryToString(newACCountryList);
    }

    /**
     * Always returns a non-null list, empty for null or empty input.
     */
    private static List<String> convertACCountryToString(List<ACCountry> acCountries) {
        List<String> countries = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(acCountries)) {
            for (ACCountry country : acCountries) {
                countries.add(country.getIso3Name());
            }
        }
        return countries;
    }

    /**
     * Always returns a non-null list; null input and unparseable names add nothing.
     */
    private static List<ACCountry> convertStringToACCountry(List<String> countries) {
        List<ACCountry> acCountries = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(countries)) {
            for (String country : countries) {
                ACCountry acCountry = ACCountry.parse(country);
                if (null != acCountry) {
                    acCountries.add(acCountry);
                }
            }
        }
        return acCountries;
    }

    public static List<StreetRegion> getRGCStreetRegions(RGCRequest request) {
        GeoCode anchorPoint = new GeoCode(request.getSearchLat(), request.getSearchLon());
        // The radius comes from the request in meters and is passed as a double, unlike the int
        // radius of the anchor-point overload.
        double radius = request.getRadius_in_meter();
        Collection<ACCountry> nearbyCountries = SearcherFactory.getAdminSearcher()
                .getWithinCountries(anchorPoint, radius);
        // As in the anchor-point overload, nearest countries are only a fallback when none lie
        // within the radius.
        if (CollectionUtils.isEmpty(nearbyCountries)) {
            nearbyCountries = SearcherFactory.getAdminSearcher().getNearByCountries(anchorPoint);
            if (CollectionUtils.isEmpty(nearbyCountries)) {
                return null;
            }
        }
        List<String> countries = new ArrayList<>();
        for (ACCountry ac : nearbyCountries) {
            countries.add(normalizedCountry(ac.getIso2Name()));
        }
        // With a filter, the names become ISO3 and are no longer lower-case ISO2, so the regions
        // below carry that form.
        countries = updateCountryListByCountryFilter(countries, request.getCountryFilter());
        // A filter can remove every country, for example a DISALLOW filter that lists all nearby
        // countries; that case returns null.
        if (CollectionUtils.isEmpty(countries)) {
            return null;
        }

        // The region type of the first country decides for all of them.
        String regionType = getSubRegionType(countries.get(0));
        if (regionType.equalsIgnoreCase(STREETREGION_COUNTRY)) {
            List<StreetRegion> regions = new ArrayList<>();
            for (String country : countries) {
                regions.add(new StreetRegion(country, country));
            }
            return regions;
        } else if (regionType.equalsIgnoreCase(STREETREGION_STATE)) {
            // For a state-level result, the states come from the search coordinates alone, and the
            // filtered country list is not used.
            return convertStateToStreetRegion(AddressSearcherFactory.getAddressAdminSearcher()
                    .getStates(new GeoCode(request.getSearchLat(), request.getSearchLon())));
        }
        return null;
    }

    /**
     * Convert states into distinct StreetRegions.
     * 
     * @param states states to convert
     * @return StreetRegions, or null when states is null
     */
    public static List<StreetRegion> convertStateToStreetRegion(Collection<State> states) {
        // A null collection gives null, while an empty collection gives an empty list.
        if (null == states) {
            return null;
        }
        // The HashSet removes duplicates according to StreetRegion equality, and the original
        // order of the states is not kept.
        Set<StreetRegion> set = new HashSet<>();
        for (State state : states) {
            // A null state, or one whose country has neither region type, maps to null, and the
            // set keeps a single null element for all of them.
            set.add(convertStateToStreetRegion(state));
        }
        return new ArrayList<>(set);
    }

    public static StreetRegion convertStateToStreetRegion(State state) {
        if (null == state) {
            return null;
        }
        // The region's country comes from the state's own country object, not from any request,
        // and its region type decides whether the state name is used.
        return createFromCountryState(normalizedCountry(state), state.getName());
    }

    private static boolean isValidCountry(String country) {
        // The argument is normalized again before lookup, so both raw and already-normalized names
        // are accepted.
        if (regionMap.containsKey(normalizedCountry(country))) {
            return true;
        }
        return false;
    }

    /**
     * A value ACCountry can parse becomes its lower-case ISO2 name; any other non-blank value is
     * only lower-cased; null and blank values come back unchanged.
     */
    private static String normalizedCountry(String country) {
        if (StringUtils.isBlank(country)) {
            return country;
        }
        ACCountry countryObject = ACCountry.parse(country);
        if (countryObject == null) {
            return country.toLowerCase();
        }

        return countryObject.getIso2Name().toLowerCase();
    }

    private static String normalizedCountry(State state) {
        return normalizedCountry(state.getCountry().getIso2Name());
    }

    /**
     * Read region type from configuration country -> region type,
     * falling back to the default entry for unknown countries.
     */
    private static String getSubRegionType(String country) {
        // Unknown countries get the default entry's type; the result is null when neither the
        // country nor the default entry is in the map.
        if (!isValidCountry(country)) {
            return regionMap.get(normalizedCountry(DEFAULT_COUNTRY_NAME));
        }
        return regionMap.get(normalizedCountry(country));
    }

    /**
     * True for countries whose streets are grouped by the whole country, including unknown
     * countries when the default entry is "country".
     */
    public static boolean isCountrySubRegion(String country) {
        // The constant is the receiver, so a null region type yields false rather than an
        // exception.
        return STREETREGION_COUNTRY.equalsIgnoreCase(getSubRegionType(country));
    }

}
