/*
 * Carries one geocoding query: the raw Address, an optional anchor point and search radius, paging
 * by startIndex and number, and a locale. It also holds match settings and search context from the
 * onebox layer, plus country hints. The standardized address is built lazily by getStdAddress from
 * the address's country and the locale's language, then cached. setAddress and resetStdAddress
 * clear that cache. isNoAdmin and isDoorSearch read the raw address directly, not the standardized
 * one.
 */
package com.fenvovel.onboard.search.address.datatype;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.SearchContext;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class GeoCodingRequest extends ServiceRequest {
	public enum SearchType {
		LOCALITY, CITY, STREET, ZIP, XSTREET, STATE, COUNTY, COUNTRY, UNKNOWN
	}

	private Address address;
	/**
	 * Null means "not built yet"; getStdAddress fills it, and setAddress or resetStdAddress set it
	 * back to null.
	 */
	private StdAddress stdAddress;

	private SearchType type;
	private GeoCode anchorpoint;

	private Locale locale;

	private int startIndex = 0;
	/**
	 * Unless set, the requested count is as large as an int allows.
	 */
	private int number = Integer.MAX_VALUE;

	private Intent intent;
	private OneboxRequest.MatchType matchType;
	/**
	 * Defaults to Fuzzy unless setPrecision is called.
	 */
	private Precision precision = Precision.Fuzzy;
	private String query;

	private float searchRadius = 50;
	private SearchContext searchContext;

	/**
	 * Starts as an empty list, but the setter can replace it with any list, including null.
	 */
	private List<ACCountry> countriesFromKnowledge = new ArrayList<ACCountry>();

	public List<ACCountry> getCountriesFromKnowledge() {
		return countriesFromKnowledge;
	}

	public void setCountriesFromKnowledge(List<ACCountry> c) {
		this.countriesFromKnowledge = c;
	}

	/**
	 * @return the searchRadius
	 */
	public float getSearchRadius() {
		return searchRadius;
	}

	/**
	 * @param searchRadius
	 *            the searchRadius to set
	 */
	public void setSearchRadius(float searchRadius) {
		this.searchRadius = searchRadius;
	}

	public GeoCodingRequest(Address address) {
		// Delegates with a null parent and a null anchor point.
		this(null, address, null);
	}

	public GeoCodingRequest(Address address, GeoCode anchorpoint) {
		this(null, address, anchorpoint);
	}

	/**
	 * Leaves anchorpoint null.
	 */
	public GeoCodingRequest(ServiceRequest parent, Address address) {
		super(parent);
		this.address = address;
	}

	public GeoCodingRequest(ServiceRequest parent, Address address, GeoCode anchorpoint) {
		super(parent);
		this.address = address;
		this.anchorpoint = anchorpoint;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
		resetStdAddress();
	}

	public StdAddress getStdAddress() {
		// Needs a non-null address. The country and language are read only when the cache is
		// built, so later changes to the locale have no effect until the cache is cleared.
		if(null == stdAddress) {
		    RegionStdCache stdCache = StdCacheManager.getRegionCache(ACCountry.parse(address.getCountry()), ACLanguage.parse(getLocaleLangugage()));
		    this.stdAddress = new StdAddress(address, stdCache);
		}
		
		return stdAddress;
	}

	public void resetStdAddress() {
		this.stdAddress = null;
	}

	public SearchType getType() {
		return type;
	}

	public void setType(SearchType type) {
		this.type = type;
	}

	public GeoCode getAnchorpoint() {
		return anchorpoint;
	}

	public void setAnchorpoint(GeoCode anchorpoint) {
		this.anchorpoint = anchorpoint;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	/**
	 * Does not clear the cached standardized address, so a locale change made after getStdAddress
	 * takes effect only after resetStdAddress or setAddress.
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}

	public String getLocaleLangugage() {
		// A missing locale yields a null language rather than a default one.
		if(null == locale) {
			return null;
		}

		return LanguageCode.getISO6392BLanguageCode(locale.getLanguage());
	}

	public boolean isNoAdmin() {
		// True only for a street-only address: the street has non-blank text while state, county,
		// locality, city, postal code and getLocalityOrCity are all blank. For example, street
		// "Main St" with nothing else gives true, and adding city "Springfield" gives false. Needs
		// a non-null address.
		return StringUtils.isNotBlank(address.getStreet()) && StringUtils.isBlank(address.getState())
				&& StringUtils.isBlank(address.getCounty()) && StringUtils.isBlank(address.getLocality())
				&& StringUtils.isBlank(address.getCity()) && StringUtils.isBlank(address.getPostalcode())
				&& StringUtils.isBlank(address.getLocalityOrCity());
	}

	public boolean isDoorSearch() {
		// True when the address has a non-blank door value.
		return StringUtils.isNotBlank(address.getDoor());
	}

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent it) {
		this.intent = it;
	}

	public OneboxRequest.MatchType getMatchType() {
		return matchType;
	}

	public void setMatchType(OneboxRequest.MatchType t) {
		this.matchType = t;
	}

	public Precision getPrecision() {
		return precision;
	}

	public void setPrecision(Precision p) {
		this.precision = p;
	}

	public void setQuery(String q) {
		query = q;
	}

	public String getQuery() {
		return query;
	}

	public SearchContext getSearchContext() {
		return searchContext;
	}

	public void setSearchContext(SearchContext sc) {
		this.searchContext = sc;
	}
}
