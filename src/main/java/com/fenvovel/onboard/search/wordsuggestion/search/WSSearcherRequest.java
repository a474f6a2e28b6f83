package com.fenvovel.onboard.search.wordsuggestion.search;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.search.wordsuggestion.util.WSTimer;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-request inputs for the searchers. The lists are stored as given, so the add and clear
 * methods change the caller's lists.
 */
public class WSSearcherRequest {
	//constants
	private static final int DEFAULT_LIMIT = 50;
	
	private String query;
	private int limit;
	private List<String> langList;
	private List<String> geoHashList;
	/**
	 * Package-private so searchers read it directly as request.timer; getTimer returns the same
	 * object.
	 */
	WSTimer timer;
	private GeoPoint point;
	
	public WSSearcherRequest() {
		// Defaults: empty query, limit 50, no languages and no geohashes. With empty lists the
		// searchers' language and geohash loops run zero times.
		this("",DEFAULT_LIMIT,new ArrayList<String>(),new ArrayList<String>(),new WSTimer(),new GeoPoint());
	}
	
	/**
	 * maxCandidate becomes the limit that stopSuggesting compares against the count of distinct
	 * suggested words.
	 */
	public WSSearcherRequest(String query, int maxCandidate,List<String> langList,List<String> geoHashList,WSTimer timer,GeoPoint point) {
		this.query = query;
		this.limit = maxCandidate;
		this.langList = langList;
		this.geoHashList = geoHashList;
		this.timer = timer;
		this.point = point;
	}
	/**
	 * @return the query
	 */
	public String getQuery() {
		return query;
	}
	/**
	 * @param query the query to set
	 */
	public void setQuery(String query) {
		this.query = query;
	}
	/**
	 * @return the limit
	 */
	public int getLimit() {
		return limit;
	}
	/**
	 * @param maxCandidate the maxCandidate to set
	 */
	public void setLimit(int maxCandidate) {
		this.limit = maxCandidate;
	}
	/**
	 * @return the langList
	 */
	public List<String> getLangList() {
		return langList;
	}
	/**
	 * @param langList the langList to set
	 */
	public void setLangList(List<String> langList) {
		this.langList = langList;
	}
	
	public void clearLangList() {
		langList.clear();
	}
	
	public void addLanguage(String language) {
		langList.add(language);
	}
	/**
	 * @return the geoHashList
	 */
	public List<String> getGeoHashList() {
		return geoHashList;
	}
	/**
	 * @param geoHashList the geoHashList to set
	 */
	public void setGeoHashList(List<String> geoHashList) {
		this.geoHashList = geoHashList;
	}
	
	public void clearGeoHashList() {
		geoHashList.clear();
	}
	
	public void addGeoHash(String geoHash) {
		geoHashList.add(geoHash);
	}
	
	/**
	 * @return the timer
	 */
	public WSTimer getTimer() {
		return timer;
	}
	/**
	 * @param timer the timer to set
	 */
	public void setTimer(WSTimer timer) {
		this.timer = timer;
	}
	/**
	 * @return the point
	 */
	public GeoPoint getPoint() {
		return point;
	}
	/**
	 * @param point the point to set
	 */
	public void setPoint(GeoPoint point) {
		this.point = point;
	}
	
	
}
