package com.fenvovel.search.policy.datatypes;

import java.util.HashSet;
import java.util.Set;

/**
 * Availability rule for one data source, optionally filtered by country code; both country sets
 * also accept the token ALL.
 */
public class DataSourceConfig<T>{
	private T dataSource;
	private Set<String> includeCountries= new HashSet<String>();
	private Set<String> excludeCountries= new HashSet<String>();
	
	public DataSourceConfig(T dataSource){
		this.dataSource = dataSource;
	}
	
	/**
	 * Stores the given sets without copying, so later changes by the caller change this config;
	 * null sets are tolerated by the checks below.
	 */
	public DataSourceConfig(T dataSource, Set<String> includeCountries, Set<String> excludeCountries) {
		this.dataSource = dataSource;
		this.includeCountries = includeCountries;
		this.excludeCountries = excludeCountries;
	}
	
	public T getDataSource() {
		return dataSource;
	}
	public void setDataSource(T dataSource) {
		this.dataSource = dataSource;
	}
	public Set<String> getIncludeCountries() {
		return includeCountries;
	}
	public void setIncludeCountries(Set<String> includeCountries) {
		this.includeCountries = includeCountries;
	}
	public Set<String> getExcludeCountries() {
		return excludeCountries;
	}
	public void setExcludeCountries(Set<String> excludeCountries) {
		this.excludeCountries = excludeCountries;
	}
	
	//rules: 
	//1. need to have a match of data source
	//2. if includeCountries is empty, it means available for all country, when it's not empty. need to match one of them
	//3. if excludeCountries is not empty, if it matches one of them, it means not available. if it's not in excludeCountries, they are available
	//4. once it is excluded, it is not available (can override #3)
	public boolean isDataSourceAvailable(T dataSource, String iso3CountryCode){
		boolean result = false;
		// A null dataSource never matches, even when this config holds null.
		if(dataSource!=null && dataSource.equals(this.dataSource)){
				//check exclude country at first.
				result = !isCountryInExcludedSet(iso3CountryCode);
				// Exclusion wins: a listed or ALL exclusion returns false whatever the include set
				// holds.
				if(result){
					//check if the country is included.
					result = isCountryInIncludedSet(iso3CountryCode);
				}
			}
		
		return result;
	}
	
	/*
	 * Country is in included set when included set is null or empty, or it contains the country or ALL
	 */
	private boolean isCountryInIncludedSet(String countryCode){
		// Example: includes {USA} with CAN gives false, includes {} or {ALL} gives true. Matching
		// is exact and case-sensitive.
		return includeCountries == null || includeCountries.isEmpty()
				|| includeCountries.contains(countryCode)
				|| includeCountries.contains("ALL");

	}
	
	
	/*
	 * Country is in excluded set when excluded set contains the country or ALL
	 */
	private boolean isCountryInExcludedSet(String countryCode){
		// A null exclude set excludes nothing.
		return excludeCountries != null
                && (excludeCountries.contains(countryCode) || excludeCountries
						.contains("ALL"));
	}

}
