/*
 * Represents an administrative area as country, state, county, city, built-up area, street and
 * cross-street strings, plus a geocoded center. Constructors either tag a one-line admin string
 * with a lazily created shared tagger or take the parts directly, turning nulls into empty
 * strings. When FeatureManager.isStrictAdmin is on, they then geocode the non-empty area to fill
 * the center. isEmpty gates geocoding, getAreas and getPlaceIndexAreas, and the isConsistent
 * methods match state and city against a LocationContext.
 */
package com.fenvovel.onboard.commons.datatypes;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.helper.IndexAreaConfigHelper;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.query.knowledge.AddressQueryIdentifer;
import com.fenvovel.query.knowledge.address.AddressIdentifyRequest;
import com.fenvovel.query.knowledge.address.AddressQueryResult;
import com.fenvovel.query.knowledge.address.AddressTag;
import com.fenvovel.query.knowledge.address.OnboardAdminTagger;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class GeoAdminArea
{

	
	String adminOneline;
	String country;
	String state;
	String county;
	String city;
	String buildUp;
	String street;
	String xstreet;
	

	GeoCode center;

	static String EMPTY = "";

	/**
	 * Shared by every caller, so a setter or center update applied to it is seen everywhere it is
	 * used.
	 */
	public static final GeoAdminArea EMPTY_ADMIN = new GeoAdminArea();

	public GeoAdminArea()
	{
		country = EMPTY;
		state = EMPTY;
		county = EMPTY;
		city = EMPTY;
		buildUp = EMPTY;
		street = EMPTY;
		xstreet = EMPTY;
		adminOneline = EMPTY;
		center = new GeoCode(GeoCode.invalidPoint);
	}

	/**
	 * Runs the tagger only when strict admin is on; otherwise every part stays empty and only
	 * adminOneline is kept.
	 */
	public GeoAdminArea(String adminOneline, Locale locale)
	{
		
		country = EMPTY;
		state = EMPTY;
		county = EMPTY;
		city = EMPTY;
		buildUp = EMPTY;
		street = EMPTY;
		xstreet = EMPTY;
		
		this.adminOneline = adminOneline;
		center = new GeoCode(GeoCode.invalidPoint);
		
		// Double-checked locking on the volatile IDENTIFIER creates one OnboardAdminTagger for all
		// instances, at most once, and lets later threads skip the lock.
		if (FeatureManager.isStrictAdmin()) {
			if (null == IDENTIFIER) {
				synchronized (GeoAdminArea.class) {
					if (null == IDENTIFIER) {
						IDENTIFIER = new OnboardAdminTagger();
					}
				}
			}
			
			// The request always carries the fixed country string CHN, with the language taken
			// from the given locale.
			AddressIdentifyRequest addressQueryRequest = new AddressIdentifyRequest(adminOneline, "CHN");
			addressQueryRequest.setLanguage(locale.getLanguage());
			
			List<AddressQueryResult> results = IDENTIFIER.identify(addressQueryRequest).getResults();
			// Only the first result is read, and tags other than country, state, city and locality
			// are ignored, so county, street and xstreet stay empty on this path.
			if (null != results && !results.isEmpty()) {
				AddressQueryResult result = results.get(0);
				for (AddressTag tag: result.getResult()) {
					switch (tag.getType()) {
					case COUNTRY:
						country = tag.getValue();
						break;
					case STATE:
						state = tag.getValue();
						break;
					case CITY:
						city = tag.getValue();
						break;
					case LOCALITY:
						buildUp = tag.getValue();
						break;
					}
				}
			}
			
			// hasCenter reads the center set just above; updateCenter itself skips the service
			// call when no part was tagged.
			if (!hasCenter()) {
				updateCenter(locale);	
			}
		}
			
	}

	/**
	 * Each part given as null becomes empty, which isEmpty and the other string checks rely on.
	 */
	public GeoAdminArea(String country, String state, String county,
			String city, String buildUp, String street, String xstreet, Locale locale)
	{
		center = new GeoCode(GeoCode.invalidPoint);
		adminOneline = EMPTY;
		
		if (country != null) {
			this.country = country;
		} else {
			this.country = EMPTY;
		}
		
		if (state != null) {
			this.state = state;
		} else {
			this.state = EMPTY;
		}
		
		if (county != null) {
			this.county = county;
		} else {
			this.county = EMPTY;
		}
		
		
		if (city != null) {
			this.city = city;
		} else {
			this.city = EMPTY;
		}
		
		if (buildUp != null) {
			this.buildUp = buildUp;
		} else {
			this.buildUp = EMPTY;
		}
		
		if (street != null) {
			this.street = street;
		} else {
			this.street = EMPTY;
		}
		
		if (xstreet != null) {
			this.xstreet = xstreet;
		} else {
			this.xstreet = EMPTY;
		}
		
		
		if (FeatureManager.isStrictAdmin()) {
			if (!hasCenter()) {
				updateCenter(locale);	
			}
		}
		
	}
	
	/**
	 * xstreet is always empty here, and lat/lon serve only as the geocoding anchor, not as the
	 * center.
	 */
	public GeoAdminArea(String country, String state, String county,
			String city, String buildUp, String street, Locale locale, double lat, double lon)
	{
		center = new GeoCode(GeoCode.invalidPoint);
		adminOneline = EMPTY;
		xstreet = EMPTY;
		if (country != null) {
			this.country = country;
		} else {
			this.country = EMPTY;
		}
		
		if (state != null) {
			this.state = state;
		} else {
			this.state = EMPTY;
		}
		
		if (county != null) {
			this.county = county;
		} else {
			this.county = EMPTY;
		}
		
		
		if (city != null) {
			this.city = city;
		} else {
			this.city = EMPTY;
		}
		
		if (buildUp != null) {
			this.buildUp = buildUp;
		} else {
			this.buildUp = EMPTY;
		}
		
		if (street != null) {
			this.street = street;
		} else {
			this.street = EMPTY;
		}
			
		if (FeatureManager.isStrictAdmin()) {
			if (!hasCenter()) {
				updateCenter(locale, lat, lon);	
			}
		}
		
	}

	
	/**
	 * Returns null for an empty area. Otherwise the index areas come from IndexAreaConfigHelper,
	 * given the area without street parts, the parsed country and the current center, which may
	 * still be invalid.
	 */
	public Collection<IndexArea> getPlaceIndexAreas()
	{
		if (isEmpty())
		{
			return null;
		}

		Address address = new Address();
		address.setCountry(getCountry());
		address.setState(getState());
		address.setCounty(getCounty());
		address.setCity(getCity());
		address.setLocality(getBuildUp());

		return IndexAreaConfigHelper.getStaticIndexAreas(address, ACCountry.parseBasicCountry(getCountry()), center);
	}

	/**
	 * Geocodes country through locality, anchored at the current center; an empty area skips the
	 * service call and leaves the center unchanged.
	 */
	private void updateCenter(Locale locale)
	{
		if (!isEmpty())
		{
			try
			{
				Address address = new Address();
				address.setCountry(getCountry());
				address.setState(getState());
				address.setCounty(getCounty());
				address.setCity(getCity());
				address.setLocality(getBuildUp());
				GeoCodingRequest geocodingRequest = new GeoCodingRequest(address);
				geocodingRequest.setAnchorpoint(center);
				geocodingRequest.setLocale(locale);
				RequestWrapper<GeoCodingRequest> requestWrapper = new RequestWrapper();
				requestWrapper.setRequest(geocodingRequest);
				ResponseWrapper<GeoCodingResponse> responseWrapper = ServiceFactory.getGeocodingService().search(requestWrapper);

				// Only the first returned address is used; with none, the center keeps its
				// previous value.
				if (responseWrapper.getResponse().getAddresses().size() > 0)
				{
					center = responseWrapper.getResponse().getAddresses().get(0).getLocation();
				}
			}
			catch (SearchFlowException ex)
			{
				// copy so later center updates don't alter the shared invalid point
				center = new GeoCode(GeoCode.invalidPoint);
			}
		}
	}
	
	/**
	 * Unlike the one-argument overload, this also sends street and xstreet and anchors the search
	 * at the given coordinates.
	 */
	private void updateCenter(Locale locale, double lat, double lon)
	{
		if (!isEmpty())
		{
			try
			{
				Address address = new Address();
				address.setCountry(getCountry());
				address.setState(getState());
				address.setCounty(getCounty());
				address.setCity(getCity());
				address.setLocality(getBuildUp());
				address.setStreet(getStreet());
				address.setXstreet(getXStreet());
				GeoCodingRequest geocodingRequest = new GeoCodingRequest(address);
				geocodingRequest.setAnchorpoint(new GeoCode(lat, lon));
				geocodingRequest.setLocale(locale);
				
				RequestWrapper<GeoCodingRequest> requestWrapper = new RequestWrapper();
				requestWrapper.setRequest(geocodingRequest);
				ResponseWrapper<GeoCodingResponse> responseWrapper = ServiceFactory.getGeocodingService().search(requestWrapper);

				if (responseWrapper.getResponse().getAddresses().size() > 0)
				{
					center = responseWrapper.getResponse().getAddresses().get(0).getLocation();
				}
			}
			catch (SearchFlowException ex)
			{
				// copy so later center updates don't alter the shared invalid point
				center = new GeoCode(GeoCode.invalidPoint);
			}
		}
	}

	/**
	 * Edits the existing center object rather than replacing it, so a GeoCode obtained earlier
	 * from getCenter sees the change too.
	 */
	public void updateCenterLatitude(double lat)
	{
		center.setLatitude(lat);
	}

	public void updateCenterLongitude(double lon)
	{
		center.setLongitude(lon);
	}

	public String getAdminOneline() {
		return adminOneline;
	}
	
	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getCountry()
	{
		return country;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public String getState()
	{
		return state;
	}

	public void setCounty(String county)
	{
		this.county = county;
	}

	public String getCounty()
	{
		return county;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getCity()
	{
		return city;
	}

	public String getBuildUp()
	{
		return buildUp;
	}

	public String getStreet()
	{
		return street;
	}
	
	public String getXStreet()
	{
		return xstreet;
	}

	public boolean isEmpty()
	{
		// country is not checked since it may be empty
		return  state.isEmpty() && county.isEmpty() && city.isEmpty() && buildUp.isEmpty() && street.isEmpty() && xstreet.isEmpty(); 
	}

	/**
	 * Order is country, state, county, city, buildUp, street, xstreet. Returns null for an empty
	 * area, where a country on its own does not count.
	 */
	public String[] getAreas()
	{
		if (isEmpty())
		{
			return null;
		}

		String[] areas = { country, state, county, city, buildUp, street, xstreet };
		return areas;
	}

	public boolean hasCenter()
	{
		return center.isValid();
	}

	public GeoCode getCenter()
	{
		return center;
	}

	/**
	 * A null context is inconsistent, whereas a null state or city inside it counts as consistent.
	 */
	public static boolean isConsistent(POI poi, LocationContext locationContext)
	{
		return locationContext != null && isConsistent(poi.getState(), locationContext.getState())
				&& isConsistent(poi.getCity(), locationContext.getCity());
	}

	public boolean isConsistent(LocationContext locationContext)
	{
		return locationContext != null && isConsistent(getState(), locationContext.getState())
				&& isConsistent(getCity(), locationContext.getCity());
	}

	/**
	 * str must be non-null. A missing or empty name on either side matches. Otherwise both are
	 * lowercased with Locale.ROOT and either may be a prefix of the other, so Shanghai Shi against
	 * shanghai gives true.
	 */
	private static boolean isConsistent(String str, NormalizeName norm)
	{
		if (norm == null)
		{
			return true;
		}
		String normStr = norm.getOriginalName();
		if (normStr == null || normStr.isEmpty() || str.isEmpty())
		{
			return true;
		}
		str = str.toLowerCase(Locale.ROOT);
		normStr = normStr.toLowerCase(Locale.ROOT);
		return str.startsWith(normStr) || normStr.startsWith(str);
	}

	@Override
	public String toString()
	{
		String cty = StringUtils.trimToEmpty(country);
		String ste = StringUtils.trimToEmpty(state);
		String cnt = StringUtils.trimToEmpty(county);
		String cit = StringUtils.trimToEmpty(city);
		String bu = StringUtils.trimToEmpty(buildUp);
		String street = StringUtils.trimToEmpty(this.street);
		String xStreet = StringUtils.trimToEmpty(this.xstreet);
		// join with no separator runs the trimmed parts together, so empty parts vanish; for
		// example, state CA with city Fresno prints CAFresno.
		return StringUtils.join(new String[] { cty, ste, cnt, cit, bu, street, xStreet });
	}
	
	/**
	 * Lazily created by the one-line constructor and never replaced once set.
	 */
	static private volatile AddressQueryIdentifer IDENTIFIER;
	
}
