/*
 * Decides which regions a street search should cover. A classpath properties file maps each
 * country, plus a DEFAULT entry, to a sub-region type. A "country" type makes the whole country
 * one StreetRegion, and a "state" type yields one StreetRegion per state. Each entry point
 * (geocoding request, geocoded address, country and state strings, a point with distance, a
 * reverse-geocoding request, a raw address) normalizes the country and reads its type through
 * getSubRegionType. For state types it asks the admin searcher for state names, and getStateList
 * runs a fallback chain over the address fields. Also builds Lucene country filter queries and
 * applies a country filter to a list of country codes.
 */
package com.fenvovel.onboard.search.address.helper;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.entity.service.model.common.policy.CountryFilter;
import com.fenvovel.entity.service.model.common.policy.FilterType;
import com.fenvovel.lucene.core.builder.term.CountryTermBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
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

public class StreetRegionConfigHelper {
	/**
	 * Keyed by normalizedCountry of each property key and valued by its sub-region type; filled
	 * once in the static block and only read afterwards.
	 */
	private static Map<String, String> regionMap = new HashMap<String, String>();
	private static String STREETREGION_COUNTRY = "country";
	private static String STREETREGION_STATE = "state";
	/**
	 * Looked up through normalizedCountry like every key, so it matches whatever the loader stored
	 * for it.
	 */
	private static String DEFAULT_COUNTRY_NAME = "DEFAULT";
	/**
	 * kr supports searching streets by sub-locality and country sub-locality
	 */
	public static String KR_SUB_LOCALITY = "kr-sub";
	/**
	 * Used as the country of the fixed sub-locality StreetRegion, paired with KR_SUB_LOCALITY as
	 * its region.
	 */
	public static String KR_SUB_COUNTRY = "kor-sub";

	static {
		// Runs at class load. A ConfigurationException is rethrown as IllegalStateException, which
		// fails class initialization, so no method here works without the file.
		Configuration config = new PropertiesConfiguration();
		try {
			URL url = StreetRegionConfigHelper.class.getClassLoader().getResource("search/streetregion.properties");
			((PropertiesConfiguration) config).load(url);
		} catch (ConfigurationException e) {
			throw new IllegalStateException(e);
		}

		Iterator<String> it = config.getKeys();

		while (it.hasNext()) {
			String name = it.next();

			// Keys pass through the same normalization as lookups, so a parseable country name and
			// its ISO2 code land on the same lowercase ISO2 key.
			regionMap.put(normalizedCountry(name), config.getString(name));
		}
	}

	public static StreetRegion createFromCountryState(String country, String state) {

		// The country type collapses the region to the country key and ignores state; a type that
		// is neither country nor state returns null.
		String key = normalizedCountry(country);

		String streetRegionType = getSubRegionType(key);

		if (streetRegionType.equalsIgnoreCase(STREETREGION_COUNTRY)) {
			return new StreetRegion(key, key);
		} else if (streetRegionType.equalsIgnoreCase(STREETREGION_STATE)) {
			return new StreetRegion(key, state);
		}

		return null;

	}

	public static List<StreetRegion> getStreetRegions(GeoCodingRequest request) {
		// KOR_OLD_ADDRESS requests always search only the fixed sub-locality region, whatever
		// country the request holds. Types other than STREET and XSTREET get null.
		if (request.getType().equals(GeoCodingRequest.SearchType.KOR_OLD_ADDRESS)) {
			StreetRegion stregion = new StreetRegion(KR_SUB_COUNTRY, KR_SUB_LOCALITY);
			return Arrays.asList(stregion);
		} else if ((request.getType() != GeoCodingRequest.SearchType.STREET)
				&& (request.getType() != GeoCodingRequest.SearchType.XSTREET)) {
			// TODO: support other type of address if required.
			return null;
		}

		String key = normalizedCountry(request.getAddress().getCountry());

		if (StringUtils.isBlank(key)) {
			return null;
		}

		String streetRegionType = getSubRegionType(key);

		if (streetRegionType.equalsIgnoreCase(STREETREGION_COUNTRY)) {
			StreetRegion region = new StreetRegion(key, key);
			return Arrays.asList(region);
		} else if (streetRegionType.equalsIgnoreCase(STREETREGION_STATE)) {
			// A set, so a state found from both the main address and an alternative admin address
			// is added once. The list follows set order and may be empty but is not null.
			Set<String> statNames = new HashSet<String>();
			statNames.addAll(getStateList(request.getStdAddress(), KnowledgeUtil.getInstance().parseACCountry(key),
					request.getAnchorpoint(), request.getLocationContext()));
			if (CollectionUtils.isNotEmpty(request.getStdMultiAdmins())) {
				for (StdAddress ar : request.getStdMultiAdmins()) {
					statNames.addAll(getStateList(ar, KnowledgeUtil.getInstance().parseACCountry(key),
							request.getAnchorpoint(), request.getLocationContext()));
				}
			}
			List<StreetRegion> resultList = new ArrayList<StreetRegion>();
			if (CollectionUtils.isNotEmpty(statNames)) {
				for (String stat : statNames) {
					resultList.add(new StreetRegion(key, stat));
				}
			}
			return resultList;
		} else {
			return null;
		}

	}
	
	
	public static StreetRegion getStreetRegion(GeoCodedAddress geoCodedAddress) {
		if (null==geoCodedAddress || null==geoCodedAddress.getAddress()) {
			return null;
		} 
		
		StdAddress stdAddress = geoCodedAddress.getAddress();

		String key = normalizedCountry(stdAddress.getCountry().getIso2Name());

		if (StringUtils.isBlank(key)) {
			return null;
		}

		String streetRegionType = getSubRegionType(key);

		if (streetRegionType.equalsIgnoreCase(STREETREGION_COUNTRY)) {
			return new StreetRegion(key, key);
		} else if (streetRegionType.equalsIgnoreCase(STREETREGION_STATE)) {
			// State-type countries need a non-blank original state name, which is used as given,
			// without resolving it to a known state.
			if (null==stdAddress.getState() || StringUtils.isBlank(stdAddress.getState().getOriginalName() )) {
				return null;
			}
			
			String stateName = stdAddress.getState().getOriginalName(); 
			return new StreetRegion(key, stateName);
		} else {
			return null;
		}

	}
	


	/*
	 * get street regions from the given country and state names
	 */
	public static List<StreetRegion> getStreetRegions(String country, String state) {
		if (StringUtils.isBlank(country)) {
			return null;
		}

		String key = normalizedCountry(country);

		String streetRegionType = getSubRegionType(key);
		if (streetRegionType.equalsIgnoreCase(STREETREGION_COUNTRY)) {
			List<StreetRegion> regions = new ArrayList<StreetRegion>();
			regions.add(new StreetRegion(key, key));
			// For South Korea the country region is followed by the fixed sub-locality region, so
			// the result holds both.
			if(ACCountry.parseBasicCountry(key).equals(ACCountry.SOUTH_KOREA)){
				regions.add(new StreetRegion(KR_SUB_COUNTRY, KR_SUB_LOCALITY));
			}
			return regions;
		} else if (streetRegionType.equalsIgnoreCase(STREETREGION_STATE)) {
			if (StringUtils.isBlank(state)) {
				return null;
			}
			ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(key);
			com.fenvovel.onboard.commons.datatypes.State acState = AreaAddressSearcherFactory
					.getAddressAdminSearcher().getStateByStateString(state, acCountry);
			// The state must resolve to a known state, and the region takes the resolved name,
			// not the caller's spelling.
			if (acState == null || StringUtils.isEmpty(acState.getName())) {
				return null;
			}
			StreetRegion sregion = new StreetRegion(key, acState.getName());
			return Arrays.asList(sregion);

		} else {
			return null;
		}

	}

	public static List<StreetRegion> getStreetRegions(GeoCode geoCode, int distance) {
		// Only latitude and longitude are copied into the point used for the country lookup.
		GeoCode searchCode = new GeoCode(geoCode.getLatitude(), geoCode.getLongitude());
		
		// Countries within the distance are tried first; nearby countries are used only when none
		// are found, and with neither the result is null.
		Collection<ACCountry> acCountryList = SearcherFactory.getAdminSearcher().getWithinCountries(
				searchCode, distance);

		if (CollectionUtils.isEmpty(acCountryList)) {
			acCountryList = SearcherFactory.getAdminSearcher().getNearByCountries(searchCode);

			if (CollectionUtils.isEmpty(acCountryList)) {
				return null;
			}
		}

		List<String> countryList = new ArrayList<String>();
		for (ACCountry acCountry : acCountryList) {
			countryList.add(normalizedCountry(acCountry.getIso2Name()));
		}

		List<StreetRegion> ret = new ArrayList<StreetRegion>();
		for (String acCountry : countryList) {

			String streetRegionType = getSubRegionType(acCountry);

			if (streetRegionType.equalsIgnoreCase(STREETREGION_COUNTRY)) {

				StreetRegion region = new StreetRegion(acCountry, acCountry);
				// Here the sub-locality region is added before the country region, the reverse of
				// the string-based overload.
				if(ACCountry.parseBasicCountry(acCountry).equals(ACCountry.SOUTH_KOREA)){
					ret.add(new StreetRegion(KR_SUB_COUNTRY, KR_SUB_LOCALITY));
				}
				ret.add(region);
			} else if (streetRegionType.equalsIgnoreCase(STREETREGION_STATE)) {
				// For each state-type country, states are looked up at the given point; the
				// distance plays no part.
				List<StreetRegion> list = convertStateToStreetRegion(AreaAddressSearcherFactory
						.getAddressAdminSearcher().getStates(geoCode));

				if (CollectionUtils.isNotEmpty(list)) {
					ret.addAll(list);
				}

			}
		}

		// An empty result becomes null, so callers never receive an empty list from this overload.
		return CollectionUtils.isNotEmpty(ret) ? ret : null;
	}
	
	/**
	 * Tries sources in order and returns at the first that yields names: the address's own state
	 * resolved to a known state; states matched on all address fields; states matching both
	 * locality and city; the union of states from postal code, county and city; and finally states
	 * near a valid search location. Returns an empty list, never null, when all of them fail.
	 */
	protected static List<String> getStateList(StdAddress address, ACCountry acCountry, GeoCode searchLocation,
			LocationContext context) {
		if (address.getState() != null && StringUtils.isNotEmpty(address.getState().getBody())) {
			com.fenvovel.onboard.commons.datatypes.State acState = AreaAddressSearcherFactory
					.getAddressAdminSearcher().getStateByStateString(address.getState().getBody(), acCountry);
			if (acState != null && StringUtils.isNotEmpty(acState.getName())) {
				List<String> states = new ArrayList<String>();
				states.add(acState.getName());
				return states;
			}
		}

		// Reached when no state body is given or it does not resolve to a named state.
		Set<State> states = AreaAddressSearcherFactory.getAddressAdminSearcher().getStatesByAllFields(address,
				acCountry, context, searchLocation);

		if (CollectionUtils.isNotEmpty(states)) {
			return createStateString(states);
		} else {
			List<String> result = new ArrayList<String>();
			// Locality and city must both be present; if this lookup finds nothing, the chain
			// falls through to the single-field lookups below.
			if (address.getCity() != null &&
				address.getLocality() != null &&
				StringUtils.isNotEmpty(address.getCity().getBody()) && 
				StringUtils.isNotEmpty(address.getLocality().getBody())) {
				Collection<com.fenvovel.onboard.commons.datatypes.State> stateList = AreaAddressSearcherFactory
						.getAddressAdminSearcher().getStatesByLocalityAndCity(address, acCountry, context,
								searchLocation);
				if (CollectionUtils.isNotEmpty(stateList)) {
					for (com.fenvovel.onboard.commons.datatypes.State state : stateList) {
						// Names are added here without deduplication, unlike in the county and
						// city steps below.
						result.add(state.getName());
					}
					return result;
				}
			}
			// Postal code, county and city results go into one list, with each name kept once; a
			// postal code giving A and a city giving A and B yield [A, B].
			if (address.getPostalcode() != null && StringUtils.isNotEmpty(address.getPostalcode().getBody())) {
				com.fenvovel.onboard.commons.datatypes.State state = AreaAddressSearcherFactory
						.getAddressAdminSearcher().getStateShortNameByPostalCode(address.getPostalcode().getBody(), acCountry,
								context, searchLocation);
				if (state != null) {
					result.add(state.getName());
				}
			}

			if (address.getCounty() != null && StringUtils.isNotEmpty(address.getCounty().getBody())) {
				Collection<com.fenvovel.onboard.commons.datatypes.State> resultStates = AreaAddressSearcherFactory
						.getAddressAdminSearcher().getStatesByCounty(address.getCounty().getBody(), acCountry, context,
								searchLocation);
				if (CollectionUtils.isNotEmpty(resultStates)) {
					for (com.fenvovel.onboard.commons.datatypes.State state : resultStates) {
						if (!result.contains(state.getName())) {
							result.add(state.getName());
						}
					}
				}
			}

			if (address.getCity() != null && StringUtils.isNotEmpty(address.getCity().getBody())) {
				Collection<com.fenvovel.onboard.commons.datatypes.State> resultStates = AreaAddressSearcherFactory
						.getAddressAdminSearcher().getStatesByCity(address.getCity().getBody(), acCountry, context,
								searchLocation);
				if (CollectionUtils.isNotEmpty(resultStates)) {
					for (com.fenvovel.onboard.commons.datatypes.State state : resultStates) {
						if (!result.contains(state.getName())) {
							result.add(state.getName());
						}
					}
				}
			}

			if (!CollectionUtils.isEmpty(result)) {
				return result;
			}

			// The location fallback runs only when every address-field lookup came back empty.
			if (searchLocation != null && searchLocation.isValid()) {
				Collection<com.fenvovel.onboard.commons.datatypes.State> nearByStates = AreaAddressSearcherFactory
						.getAddressAdminSearcher().getNearByStates(searchLocation, acCountry);
				if (CollectionUtils.isNotEmpty(nearByStates)) {
					return createStateString(nearByStates);
				}
			}
		}
		return new ArrayList<String>();
	}

	private static List<String> createStateString(Collection<com.fenvovel.onboard.commons.datatypes.State> states) {
		// The set drops duplicate names, and null states are skipped; the order of the output is
		// unspecified.
		Set<String> shortNames = new HashSet<String>();
		if (CollectionUtils.isEmpty(states)) {
			return new ArrayList<String>();
		}
		for (com.fenvovel.onboard.commons.datatypes.State state : states) {
			if (state != null) {
				shortNames.add(state.getName());
			}
		}
		return new ArrayList<String>(shortNames);
	}

	public static Query buildCountryFilterQuery(CountryFilter countryFilter,
			Collection<ACCountry> excludeCountryList) {
		// Returns null when there is no filter or the filter has no items.
		if ((null == countryFilter || CollectionUtils.isEmpty(countryFilter.getFilterItems()))) {
			return null;
		}

		BooleanClause.Occur occur = BooleanClause.Occur.SHOULD;

		// ALLOW makes each country an optional SHOULD clause and DISALLOW a MUST_NOT clause; any
		// other filter type keeps the SHOULD default.
		switch (countryFilter.getFilterType()) {
		case ALLOW:
			occur = BooleanClause.Occur.SHOULD;
			break;
		case DISALLOW:
			occur = BooleanClause.Occur.MUST_NOT;
			break;
		}

		// If every item is skipped and no country is excluded, the returned query has no clauses
		// rather than being null.
		BooleanQuery query = new BooleanQuery();
		Term t;
		for (String filterItem : countryFilter.getFilterItems()) {
			ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(filterItem);
			if (null == acCountry) {
				continue;
			}
			// Excluded countries are skipped here and added below as MUST_NOT whatever the filter
			// type; ALLOW items X and Y with Y excluded yield SHOULD X and MUST_NOT Y.
			if(CollectionUtils.isNotEmpty(excludeCountryList) && excludeCountryList.contains(acCountry)){
				continue;
			}
			t = CountryTermBuilder.buildTerm(AddressSchema.STR_INDEXED_COUNTRY, acCountry,
					AddressSchema.getAdminCenterSchemaName());
			query.add(new TermQuery(t), occur);
		}
		if (CollectionUtils.isNotEmpty(excludeCountryList)) {
			for(ACCountry acCountry : excludeCountryList){
				t = CountryTermBuilder.buildTerm(AddressSchema.STR_INDEXED_COUNTRY, acCountry,
						AddressSchema.getAdminCenterSchemaName());
				query.add(new TermQuery(t), BooleanClause.Occur.MUST_NOT);
			}
		}

		return query;

	}

	public static List<String> updateCountryListByCountryFilter(List<String> countryList, CountryFilter countryFilter) {
		// Returns the same list object unchanged when there is nothing to filter.
		if (CollectionUtils.isEmpty(countryList) || null == countryFilter) {
			return countryList;
		}

		// Both sides are parsed to ACCountry so that different spellings of one country compare
		// equal; unparseable entries drop out of both lists.
		List<ACCountry> filterCountryList = convertStringToACCountry(countryFilter.getFilterItems());
		List<ACCountry> countryListAC = convertStringToACCountry(countryList);

		List<ACCountry> finalCountryList = new ArrayList<ACCountry>();

		// ALLOW keeps the countries that appear in the filter, and every other type keeps those
		// that do not, so an ALLOW filter with no items empties the list.
		if (FilterType.ALLOW.equals(countryFilter.getFilterType())) {
			for (ACCountry country : countryListAC) {
				if (filterCountryList.contains(country)) {
					finalCountryList.add(country);
				}
			}
		} else {
			for (ACCountry country : countryListAC) {
				if (!filterCountryList.contains(country)) {
					finalCountryList.add(country);
				}
			}

		}

		// The output uses getIso2Name as returned, not the lowercased key; later lookups pass
		// through normalizedCountry, and StreetRegion equality ignores case.
		return convertACCountryToString(finalCountryList);

	}

	private static List<String> convertACCountryToString(List<ACCountry> acCountryList) {
		List<String> result = new ArrayList<String>();

		if (CollectionUtils.isNotEmpty(acCountryList)) {
			for (ACCountry acCountry : acCountryList) {
				result.add(acCountry.getIso2Name());
			}
		}

		return result;
	}

	private static List<ACCountry> convertStringToACCountry(List<String> countryList) {
		List<ACCountry> result = new ArrayList<ACCountry>();

		if (CollectionUtils.isNotEmpty(countryList)) {
			for (String acCountry : countryList) {
				ACCountry acObj = KnowledgeUtil.getInstance().parseACCountry(acCountry);

				if (null != acObj) {
					result.add(acObj);
				}

			}
		}

		return result;
	}

	public static List<StreetRegion> getRGCStreetRegions(RGCRequest request) {
		GeoCode searchCode= new GeoCode(request.getSearchLat(), request.getSearchLon());

		double searchRadius = request.getRadius_in_meter();

		// Uses the same within-radius-then-nearby country lookup as the distance overload, but
		// applies the request's country filter before choosing regions, and returns null if the
		// filtered list is empty.
		Collection<ACCountry> acCountryList = SearcherFactory.getAdminSearcher().getWithinCountries(searchCode,
				searchRadius);

		if (CollectionUtils.isEmpty(acCountryList)) {
			acCountryList = SearcherFactory.getAdminSearcher().getNearByCountries(searchCode);

			if (CollectionUtils.isEmpty(acCountryList)) {
				return null;
			}
		}

		List<String> countryList = new ArrayList<String>();
		for (ACCountry acCountry : acCountryList) {
			countryList.add(normalizedCountry(acCountry.getIso2Name()));

		}

		countryList = updateCountryListByCountryFilter(countryList, request.getCountryFilter());

		if (CollectionUtils.isEmpty(countryList)) {
			return null;
		}

		// Only the first remaining country's type decides how every country in the list becomes
		// regions.
		String streetRegionType = getSubRegionType(countryList.get(0));

		if (streetRegionType.equalsIgnoreCase(STREETREGION_COUNTRY)) {
			List<StreetRegion> ret = new ArrayList<StreetRegion>();
			
			for(String country: countryList){
				ret.add(new StreetRegion(country, country));
			}

			return ret;
		} else if (streetRegionType.equalsIgnoreCase(STREETREGION_STATE)) {
			// A state type returns the states found at the search point; the radius is not used
			// here.
			return convertStateToStreetRegion(AreaAddressSearcherFactory.getAddressAdminSearcher().getStates(
					new GeoCode(request.getSearchLat(), request.getSearchLon())));

		} else {
			return null;
		}
	}

	public static List<StreetRegion> convertStateToStreetRegion(Collection<com.fenvovel.onboard.commons.datatypes.State> states) {
		if (null == states) {
			return null;
		}

		// The set merges states that map to the same region using StreetRegion's case-insensitive
		// equals; a state converted to null adds one null element.
		Set<StreetRegion> set = new HashSet<StreetRegion>();

		for (com.fenvovel.onboard.commons.datatypes.State state : states) {
			set.add(convertStateToStreetRegion(state));
		}

		return new ArrayList<StreetRegion>(set);
	}

	public static StreetRegion convertStateToStreetRegion(com.fenvovel.onboard.commons.datatypes.State state) {
		if (null == state) {
			return null;
		}

		// The country comes from the state's own country ISO2 name, and the state name becomes the
		// region when the type is state.
		return createFromCountryState(normalizedCountry(state), state.getName());

	}

	private static boolean isValidCountry(String countryISO) {
		if (regionMap.containsKey(normalizedCountry(countryISO))) {
			return true;
		} else {
			return false;
		}
	}

	private static String normalizedCountry(String country) {
		// Blank input, including null, is returned unchanged.
		if (StringUtils.isBlank(country)) {
			return country;
		}

		// A parseable name becomes its lowercase ISO2 code and anything else is just lowercased,
		// so an unparseable "Abc" becomes "abc". Locale.ROOT keeps the result independent of the
		// default locale.
		ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(country);

		if (acCountry == null) {
			return country.toLowerCase(Locale.ROOT);
		}

		return acCountry.getIso2Name().toLowerCase(Locale.ROOT);
	}

	private static String normalizedCountry(com.fenvovel.onboard.commons.datatypes.State state) {
		return normalizedCountry(state.getCountry().getIso2Name());
	}

	private static String getSubRegionType(String country) {
		String key = normalizedCountry(country);
		// Countries missing from the file fall back to the DEFAULT entry's type, which is null if
		// that entry is absent too.
		if (!isValidCountry(key)) {
			return regionMap.get(normalizedCountry(DEFAULT_COUNTRY_NAME));
		}

		return regionMap.get(key);
	}

	public static boolean isCountrySubRegion(String country) {
		// True only when the type is "country", ignoring case; a null type gives false.
		if (STREETREGION_COUNTRY.equalsIgnoreCase(getSubRegionType(country))) {
			return true;
		} else {
			return false;
		}
	}
	
	public static List<StreetRegion> getStreetRegions(Address address, ACCountry acCountry, GeoCode searchLocation) {
		if (acCountry == null) {
			return null;
		}

		List<StreetRegion> regions = new ArrayList<StreetRegion>();

		// The type is looked up by ISO3 name, which normalizedCountry turns into a lowercase ISO2
		// key when it parses, while the regions themselves are built from the ISO2 name.
		String streetRegionType = getSubRegionType(acCountry.getIso3Name());

		if (streetRegionType.equalsIgnoreCase(STREETREGION_COUNTRY)) {
			regions.add(new StreetRegion(acCountry.getIso2Name(), acCountry.getIso2Name()));
		} else if (streetRegionType.equalsIgnoreCase(STREETREGION_STATE)) {
			RegionStdCache regionCache = StdCacheManager.getRegionCache(acCountry, null);
			// The raw address is standardized with the country's region cache before the state
			// lookup, and no location context is passed.
			List<String> states = getStateList(new StdAddress(address, regionCache), acCountry, searchLocation, null);
			if (CollectionUtils.isNotEmpty(states)) {
				for (String state : states) {
					StreetRegion region = new StreetRegion(acCountry.getIso2Name(), state);
					// contains relies on StreetRegion's case-insensitive equals, so a state that
					// repeats adds only one region.
					if (!regions.contains(region)) {
						regions.add(region);
					}
				}
			}
		}

		// Returns an empty list, not null, when no region is found or the type is neither country
		// nor state.
		return regions;
	}
}
