/*
 * Collects what a onebox search returns: the converted results, the tag candidates in use, listed
 * and failed, the search point, a paging flag and a log map, plus deprecated single-result fields
 * kept beside them. The deprecated single tag-candidate accessors work through the
 * tagCandidatesInUse list rather than a field of their own.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onebox.parser.LogMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents grid key's response.
 *
 */
public class OneboxResponse {
    private PlaceSearchResponse placeSearchResponse;
    private GeoCodingResponse geocoderResponse;
    private List<TagCandidate> tagCandidatesInUse;
    private List<TagCandidate> tagCandidateList;
    private List<TagCandidate> failedPathList;
    private double searchLat;
    private double searchLon;
    private String nextPageQuery;
    private List<OneboxResult> oneboxResults;
    /**
     * hasMore starts false, and searchLat and searchLon start at 0.0 until set.
     */
    private boolean hasMore=false;
    private LogMap logMap;

    public LogMap getLogMap() {
        // When no log map was set, each call returns a new empty LogMap that is not stored, so
        // entries written into it are lost.
        return logMap == null ? new LogMap() : logMap;
    }

    public void setLogMap(LogMap logMap) {
        this.logMap = logMap;
    }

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
        // Returns the first in-use candidate, or null when the list is null or empty.
        return (tagCandidatesInUse == null || tagCandidatesInUse.isEmpty()) ? null :
                tagCandidatesInUse.get(0);
    }

    @Deprecated
    public void setTagCandidate(TagCandidate tagCandidate) {
        // A null argument leaves the list untouched; otherwise the list is replaced by a new one
        // holding just this candidate, dropping any earlier candidates.
        if (tagCandidate == null) {
            return;
        }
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
    public GeoCodingResponse getGeocoderResponse() {
        return geocoderResponse;
    }

    @Deprecated
    public void setGeocoderResponse(GeoCodingResponse geocoderResponse) {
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

    /**
     * Null until setOneboxResults is called; the getter returns the stored list itself, which
     * CountryFiltering edits in place.
     */
    public List<OneboxResult> getOneboxResults() {
        return oneboxResults;
    }

    public void setOneboxResults(List<OneboxResult> oneboxResults) {
        this.oneboxResults = oneboxResults;
    }

    public List<TagCandidate> getTagCandidatesInUse() {
        return tagCandidatesInUse;
    }

    public void addTagCandidateInUse(TagCandidate tagCandidatesInUse) {
        // The list is made on first add, and a candidate already present by equals is skipped, so
        // adding the same candidate twice keeps one entry.
        if(this.tagCandidatesInUse == null) {
            this.tagCandidatesInUse = new ArrayList<TagCandidate>();
        }
        if(!this.tagCandidatesInUse.contains(tagCandidatesInUse)){
            this.tagCandidatesInUse.add(tagCandidatesInUse);
        }
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }
}
