/*
 * Holds the outcome of a geocoder search: the geocoding result, a tag candidate and the query for
 * fetching the next page. The command that runs the search sets each field, and callers read them
 * back through plain getters.
 */
package com.fenvovel.onboard.search.geocoder;

import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.TagCandidate;

public class GeocoderResponse {
	private GeoCodingResponse geocoderResponse;
	private TagCandidate tagCandidate;
	/**
	 * Copied unchanged from the onebox search response.
	 */
	private String nextPageQuery;

	public GeoCodingResponse getGeocoderResponse() {
		return geocoderResponse;
	}

	public void setGeocoderResponse(GeoCodingResponse geocoderResponse) {
		this.geocoderResponse = geocoderResponse;
	}

	public TagCandidate getTagCandidate() {
		return tagCandidate;
	}

	public void setTagCandidate(TagCandidate tagCandidate) {
		this.tagCandidate = tagCandidate;
	}

	public String getNextPageQuery() {
		return nextPageQuery;
	}

	public void setNextPageQuery(String nextPageQuery) {
		this.nextPageQuery = nextPageQuery;
	}
}
