/*
 * Carries per-request settings: user id, search mode, location and language contexts, the place
 * and address data sources, a personalization flag, a place-exist score and an optional country
 * filter. The data source lists start empty, the contexts and the filter start null, and the score
 * starts at 0. The copy constructor makes a shallow copy, so the copy shares context objects and
 * lists with its source.
 */
package com.fenvovel.onboard.commons.request;

import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.datatypes.PlaceDataSource;
import com.fenvovel.onboard.commons.request.filter.CountryFilter;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.ArrayList;
import java.util.List;

public class ServiceRequest
{

	protected String userId;
	
	protected SearchMode searchMode;
	
	protected LocationContext locationContext;
	
	protected LanguageContext languageContext;
	
	protected List<PlaceDataSource> placeDataSources = new ArrayList<PlaceDataSource>();
	
	protected List<AddressDataSource> addressDataSources = new ArrayList<AddressDataSource>();
	
	protected boolean enablePersonalization;
	
	/**
	 * Starts at 0 and is not carried over by the copy constructor.
	 */
	protected double placeExistScore = 0; 
	
	protected CountryFilter countryFilter;

	public ServiceRequest(){};
	
	/**
	 * Shares the contexts and data source lists with the source, so a change through either
	 * request shows in both; placeExistScore and countryFilter keep their defaults of 0 and null.
	 * A null source leaves the same state as the no-argument constructor.
	 */
	public ServiceRequest( ServiceRequest source){
		
		if(source != null){
			this.searchMode = source.searchMode;
			this.locationContext = source.locationContext;
			this.languageContext = source.getLanguageContext();
			this.placeDataSources = source.placeDataSources;
			this.addressDataSources = source.addressDataSources;
			this.userId = source.getUserId();
			this.enablePersonalization = source.isEnablePersonalization();
		}
		
	}
	
	/**
	 * Returns the live list, so adding a source changes this request and any copy sharing the
	 * list.
	 */
	public List<PlaceDataSource> getPlaceDataSources()
	{
		return placeDataSources;
	}
	
	public void setPlaceDataSources(List<PlaceDataSource> placeDataSources)
	{
		this.placeDataSources = placeDataSources;
	}
	
	public List<AddressDataSource> getAddressDataSources()
	{
		return addressDataSources;
	}
	
	public void setAddressDataSources(List<AddressDataSource> addressDataSources)
	{
		this.addressDataSources = addressDataSources;
	}
	
	public LocationContext getLocationContext()
	{
		return locationContext;
	}
	
	public void setLocationContext(LocationContext locationContext)
	{
		this.locationContext = locationContext;
	}
	
	public LanguageContext getLanguageContext()
	{
		return languageContext;
	}

	public void setLanguageContext(LanguageContext languageContext)
	{
		this.languageContext = languageContext;
	}

	public SearchMode getSearchMode()
	{
		return searchMode;
	}

	public void setSearchMode(SearchMode searchMode)
	{
		this.searchMode = searchMode;
	}

	public boolean isEnablePersonalization() {
		return enablePersonalization;
	}

	public void setEnablePersonalization(boolean enablePersonalization) {
		this.enablePersonalization = enablePersonalization;
	}
	
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public double getPlaceExistScore() {
		return placeExistScore;
	}

	public void setPlaceExistScore(double placeExistScore) {
		this.placeExistScore = placeExistScore;
	}

	/**
	 * Null when no filter has been set, which is also the state after copying.
	 */
	public CountryFilter getCountryFilter() {
		return countryFilter;
	}

	public void setCountryFilter(CountryFilter countryFilter) {
		this.countryFilter = countryFilter;
	}
}
