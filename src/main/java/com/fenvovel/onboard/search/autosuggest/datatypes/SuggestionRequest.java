/*
 * Holds the input of one autosuggest request on top of ServiceRequest: a free-text query or a
 * two-box pair of lines, a result limit, the user's position, the locale and a list of search
 * patterns. Cloud or onboard mode is taken from the runtime-wide mode first and then from the
 * request's own mode. Unification is reported only when region programs are enabled. It can also
 * be switched off by the strict-admin and English-locale rule.
 */
package com.fenvovel.onboard.search.autosuggest.datatypes;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.entity.service.model.common.AddressLine;
import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.searchpattern.SearchPattern;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SuggestionRequest extends ServiceRequest
{

	/**
	 * The starting limit. setLimit caps any value at MAX_LIMIT.
	 */
	private static int DEFAULT_LIMIT = 10;
	private static int MAX_LIMIT = 50;
	protected String query;
	private String firstLine = null;
	private String secondLine = null;
	private int limit = DEFAULT_LIMIT;
	private AddressLine line;

	protected double userLat;
	protected double userLon;
	protected Locale locale;
	/**
	 * The copy constructor hands the same list instance to the copy, so patterns added or cleared
	 * through either request show up in both.
	 */
	protected List<SearchPattern> searchPatternList = new ArrayList<SearchPattern>();
	private String queryWithoutAdmin;
	private boolean includeEntity = false;
	public SuggestionRequest()
	{
		super(null);

	}

	public SuggestionRequest(ServiceRequest serviceReq)
	{
		super(serviceReq);
	}

	/**
	 * Copies the query, both lines, the position, the locale, the admin-free query, the limit and
	 * the pattern list reference from the given request.
	 */
	public SuggestionRequest(SuggestionRequest request)
	{
		super(request);
		this.query = request.query;
		firstLine = request.firstLine;
		secondLine = request.secondLine;
		userLat = request.userLat;
		userLon = request.userLon;
		locale = request.locale;
		queryWithoutAdmin = request.queryWithoutAdmin;
		this.searchPatternList = request.searchPatternList;
		this.limit = request.limit;
	}

	public String getQuery()
	{
		return query;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	public int getLimit()
	{
		return limit;
	}

	/**
	 * Clamps the value to the range 0 to MAX_LIMIT, so -3 becomes 0, 80 becomes 50 and 20 is kept.
	 */
	public void setLimit(int limit)
	{
		if (limit < 0) {
			limit = 0;
		}
		if (limit > MAX_LIMIT) {
			limit = MAX_LIMIT;
		}
		this.limit = limit;
	}

	public double getUserLat()
	{
		return userLat;
	}

	public void setUserLat(double userLat)
	{
		this.userLat = userLat;
	}

	public double getUserLon()
	{
		return userLon;
	}

	public void setUserLon(double userLon)
	{
		this.userLon = userLon;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}

	public String getFirstLine()
	{
		return firstLine;
	}

	public void setFirstLine(String firstLine)
	{
		this.firstLine = firstLine;
	}

	public String getSecondLine()
	{
		return secondLine;
	}

	public void setSecondLine(String secondLine)
	{
		this.secondLine = secondLine;
	}

	/**
	 * True when either line is non-null, even if it is an empty string.
	 */
	public boolean isTwoboxRequest()
	{
		if (null == this.firstLine && null == this.secondLine) {
			return false;
		}
		return true;
	}

	/**
	 * Builds a new GeoCode from the current latitude and longitude on each call.
	 */
	public GeoCode getUserLocation()
	{
		return new GeoCode(getUserLat(), getUserLon());
	}

	public String getQueryWithoutAdmin()
	{
		return queryWithoutAdmin;
	}

	public void setQueryWithoutAdmin(String queryWithoutAdmin)
	{
		this.queryWithoutAdmin = queryWithoutAdmin;
	}

	public void addSearchPattern(SearchPattern searchPattern)
	{
		this.searchPatternList.add(searchPattern);
	}

	public List<SearchPattern> getSearchPatternList()
	{
		return this.searchPatternList;
	}

	public void clearSearchPatternList()
	{
		this.searchPatternList.clear();
	}

	public AddressLine getLine()
	{
		return line;
	}

	public void setLine(AddressLine line)
	{
		this.line = line;
	}

	public boolean isOnboardMode()
	{
		return !isCloudMode();
	}

	/**
	 * The runtime-wide mode is checked before the request's own searchMode. A runtime set to Cloud
	 * makes every request cloud mode whatever its own setting, and isOnboardMode is the exact
	 * negation.
	 */
	public boolean isCloudMode()
	{
		SearchMode sm = SearchRuntime.getSearchMode();
		if (sm != null && sm.equals(SearchMode.Cloud)) {
			return true;
		}
		if (this.searchMode != null && this.searchMode.equals(SearchMode.Cloud)) {
			return true;
		}
		return false;
	}
	public boolean isIncludeEntity()
	{
		return this.includeEntity;
	}
	
	public void setIncludeEntity(boolean includeEntity)
	{
		this.includeEntity = includeEntity;
	}
	
	/**
	 * With strict admin on and an English locale, this sets the enableUnification field to false,
	 * and nothing here sets it back. Later calls stay false even if the locale changes. The result
	 * further requires regionProgramEnabled().
	 */
	@Override
	public boolean isEnableUnification()
	{
		if(null != locale && null != getLocale().getLanguage())
		{
			String curLang = getLocale().getLanguage();
			if(FeatureManager.isStrictAdmin() && ACLanguage.parse(curLang).equals(ACLanguage.ENGLISH)){
				enableUnification = false;
			}
		}
		return enableUnification && regionProgramEnabled();	
	}
	
}
