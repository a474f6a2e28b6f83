/*
 * Mutable holder for the per-request inputs that SimplePersonalizationScore reads: leaf
 * categories, time bucket, recommend flag, near-home/work penalty flag and search location; unset
 * fields stay null or false.
 */
package com.fenvovel.search.personalization;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.search.personalization.data.preference.TimeBucket;

import java.util.List;

public class PersonalizationContext {

	/**
	 * Category scoring calls size() on this list whenever a time bucket is set, so it must be
	 * non-null then; a single-entry list turns category scoring off.
	 */
	private List<Integer> leafCategoryList;
	private TimeBucket timeBucket;	
	private boolean isRecommend;
	/**
	 * When true and the search location is near home or work, getPersonalizedWeight makes POI and
	 * brand weights negative.
	 */
	private boolean toPenalizeNearHomeWork;
	private GeoCode searchLocation; 
	
	public List<Integer> getLeafCategoryList() {
		return leafCategoryList;
	}
	public void setLeafCategoryList(List<Integer> leafCategoryList) {
		this.leafCategoryList = leafCategoryList;
	}
	public TimeBucket getTimeBucket() {
		return timeBucket;
	}
	public void setTimeBucket(TimeBucket timeBucket) {
		this.timeBucket = timeBucket;
	}
	public boolean isRecommend() {
		return isRecommend;
	}
	public void setRecommend(boolean isRecommend) {
		this.isRecommend = isRecommend;
	}
	public boolean isToPenalizeNearHomeWork() {
		return toPenalizeNearHomeWork;
	}
	public void setToPenalizeNearHomeWork(boolean toPenalizeNearHomeWork) {
		this.toPenalizeNearHomeWork = toPenalizeNearHomeWork;
	}
	public GeoCode getSearchLocation() {
		return searchLocation;
	}
	public void setSearchLocation(GeoCode searchLocation) {
		this.searchLocation = searchLocation;
	}
	
}
