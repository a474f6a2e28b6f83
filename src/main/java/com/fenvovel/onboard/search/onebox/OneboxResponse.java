/*
 * Carries the outcome of one onebox search back to its caller: the results list, the tag
 * candidates that were parsed, used and failed, the search position, paging and personalization
 * flags, and a log map. Deprecated single-candidate and single-response accessors sit beside the
 * list-based ones. setTagCandidate and getTagCandidate read and write the same tagCandidatesInUse
 * list that addTagCandidateInUse fills. Most fields are null, 0 or false until set, and the class
 * does no validation.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onebox.parser.LogMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Onebox Search service response instance.
 * 
 */
public class OneboxResponse {

    private PlaceSearchResponse placeSearchResponse;

    private com.fenvovel.onboard.search.address.datatype.GeoCodingResponse geocoderResponse;

    // tag candidates actually used in the query
    private List<TagCandidate> tagCandidatesInUse;

    // all parsed tag candidates
    private List<TagCandidate> tagCandidateList;

    // the list of paths that come to failed eventually
    private List<TagCandidate> failedPathList;

    // search location's latitude
    private double searchLat;

    // search location's longitude
    private double searchLon;

    // next page query - for pagination only
    private String nextPageQuery;

    // results, containing poi and address
    private List<OneboxResult> oneboxResults;
    
    /**
     * Starts false, so a response whose setter never runs reports no further page.
     */
    private boolean hasMore = false;
    
    private LogMap logMap;
    
    private boolean personalized;
    
    public boolean isPersonalized() {
        return personalized;
    }

    public void setPersonalized(boolean personalized) {
        this.personalized = personalized;
    }

    /**
     * A null field yields a fresh empty LogMap that is not stored, so entries put into it are lost
     * unless it is passed back through setLogMap.
     */
    public LogMap getLogMap() {
        return logMap == null ? new LogMap() : logMap;
    }

    public void setLogMap(LogMap logMap) {
        this.logMap = logMap;
    }

    /**
     * Only the getter is deprecated; setNextPageQuery still writes the same field.
     */
    @Deprecated
    public String getNextPageQuery() {
        return nextPageQuery;
    }

    public double getSearchLat() {
        return searchLat;
    }

    public void setSearchLat(double searchLat) {
        this.searchLat = searchLat;
    }

    public double getSearchLon() {
        return searchLon;
    }

    public void setSearchLon(double searchLon) {
        this.searchLon = searchLon;
    }

    @Deprecated
    public TagCandidate getTagCandidate() {
        // Null when the in-use list was never created or is empty; otherwise the first entry,
        // which is the first one added.
        if (tagCandidatesInUse != null && !tagCandidatesInUse.isEmpty())
            return tagCandidatesInUse.get(0);
        return null;
    }

    @Deprecated
    public void setTagCandidate(TagCandidate tagCandidate) {
        // A null argument leaves any existing in-use list untouched; otherwise the list is
        // replaced by a new one-element list. For example, [A, B] followed by setTagCandidate(C)
        // leaves [C].
        if (tagCandidate == null)
            return;
        tagCandidatesInUse = new ArrayList<TagCandidate>();
        tagCandidatesInUse.add(tagCandidate);
    }

    @Deprecated
    public PlaceSearchResponse getPlaceSearchResponse() {
        return placeSearchResponse;
    }

    @Deprecated
    public void setPlaceSearchResponse(PlaceSearchResponse placeSearchResponse) {
        this.placeSearchResponse = placeSearchResponse;
    }

    @Deprecated
    public com.fenvovel.onboard.search.address.datatype.GeoCodingResponse getGeocoderResponse() {
        return geocoderResponse;
    }

    @Deprecated
    public void setGeocoderResponse(
            com.fenvovel.onboard.search.address.datatype.GeoCodingResponse geocoderResponse) {
        this.geocoderResponse = geocoderResponse;
    }

    public void setNextPageQuery(String nextPageQuery) {
        this.nextPageQuery = nextPageQuery;
    }

    public List<TagCandidate> getTagCandidateList() {
        return tagCandidateList;
    }

    public void setTagCandidateList(List<TagCandidate> tagCandidateList) {
        this.tagCandidateList = tagCandidateList;
    }

    public List<TagCandidate> getFailedPathList() {
        return failedPathList;
    }

    public void setFailedPathList(List<TagCandidate> failedPathList) {
        this.failedPathList = failedPathList;
    }

    public List<OneboxResult> getOneboxResults() {
        return oneboxResults;
    }

    public void setOneboxResults(List<OneboxResult> oneboxResults) {
        this.oneboxResults = oneboxResults;
    }

    /**
     * Null when no candidate was ever added or set.
     */
    public List<TagCandidate> getTagCandidatesInUse() {
        return tagCandidatesInUse;
    }

    public void addTagCandidateInUse(TagCandidate tagCandidate) {
        // Creates the list on the first add, and skips a candidate the list already contains by
        // equals, so adding A, B, A yields [A, B].
        if (tagCandidatesInUse == null)
            tagCandidatesInUse = new ArrayList<TagCandidate>();
        if (!tagCandidatesInUse.contains(tagCandidate))
            tagCandidatesInUse.add(tagCandidate);
    }

	public boolean hasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

}
