/*
 * Carries working state that the commands of one onebox search pass between themselves: the tag
 * candidates, the place-search and geocoding requests, a backup candidate with its geocoding
 * request, response and search point, and a growing list of tag result records. Nothing here is
 * copied or checked; setters store references as given and getters return them.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.aggregation.TagResultInfo;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal context for the same process of grid key search.
 *
 */
public class OneboxContext {
    /**
     * Null until set, unlike tagResultInfoList, so readers must handle a missing list.
     */
    private List<TagCandidate> tagCandidates;
    private PlaceSearchRequest poiRequest;
    private GeoCodingRequest geoCodingRequest;

    /**
     * The backup fields start null or 0.0 and stay so until a command sets them, so a backup point
     * of 0.0, 0.0 cannot be told apart from one that was never set.
     */
    private TagCandidate backupCandidate = null;
    private GeoCodingResponse backupGeocoderResponse = null;
    private GeoCodingRequest backupGeoCodingRequest = null;
    private double backupSearchlat = 0.0;
    private double backupSearchlon = 0.0;

    private List<TagResultInfo> tagResultInfoList=new ArrayList<TagResultInfo>();

    public TagCandidate getBackupCandidate() {
        return backupCandidate;
    }

    public void setBackupCandidate( TagCandidate backupCandidate) {
        this.backupCandidate = backupCandidate;
    }

    public GeoCodingResponse getBackupGeocoderResponse() {
        return backupGeocoderResponse;
    }

    public void setBackupGeocoderResponse( GeoCodingResponse backupGeocoderResponse) {
        this.backupGeocoderResponse = backupGeocoderResponse;
    }

    public GeoCodingRequest getBackupGeoCodingRequest() {
        return backupGeoCodingRequest;
    }

    public void setBackupGeoCodingRequest( GeoCodingRequest backupGeoCodingRequest) {
        this.backupGeoCodingRequest = backupGeoCodingRequest;
    }

    public double getBackupSearchlat() {
        return backupSearchlat;
    }

    public void setBackupSearchlat(double backupSearchlat) {
        this.backupSearchlat = backupSearchlat;
    }

    public double getBackupSearchlon() {
        return backupSearchlon;
    }

    public void setBackupSearchlon(double backupSearchlon) {
        this.backupSearchlon = backupSearchlon;
    }

    public List<TagCandidate> getTagCandidates() {
        return tagCandidates;
    }

    public void setTagCandidates(List<TagCandidate> tagCandidates) {
        this.tagCandidates = tagCandidates;
    }

    public PlaceSearchRequest getPoiRequest() {
        return poiRequest;
    }

    public void setPoiRequest(PlaceSearchRequest poiRequest) {
        this.poiRequest = poiRequest;
    }

    public GeoCodingRequest getGeoCodingRequest() {
        return geoCodingRequest;
    }

    public void setGeoCodingRequest(GeoCodingRequest geoCodingRequest) {
        this.geoCodingRequest = geoCodingRequest;
    }

    /**
     * Returns the live list; it starts empty and only addTagResultInfo appends to it, keeping
     * insertion order and allowing duplicates.
     */
    public List<TagResultInfo> getTagResultInfoList() {
        return tagResultInfoList;
    }

    public void addTagResultInfo(TagResultInfo tagResultInfo) {
        tagResultInfoList.add(tagResultInfo);
    }
}
