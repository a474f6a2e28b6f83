/*
 * Holds the changing state of one onebox search: the parsed tag candidates, the place-search and
 * geocoding requests built from them, and a separate backup set made of a candidate, a geocoding
 * request and response, and a latitude/longitude pair. It also keeps per-tag result summaries
 * appended through addTagResultInfo, a list of suggestions and an address identification response.
 * Every accessor reads or writes its field directly with no checks. A field read before it is set
 * returns null, or 0 for the backup coordinates; the one exception is the result-info list, which
 * starts empty.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.onebox.aggregation.TagResultInfo;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.query.knowledge.address.AddressIdentifyResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Context for one onebox search. It contains all information needed to
 * conduct a search request.
 * 
 */
public class OneboxContext {

    /**
     * Null until setTagCandidates is called; the setter keeps the caller's own list object, so
     * changes the caller later makes to that list show through getTagCandidates.
     */
    private List<TagCandidate> tagCandidates;

    private PlaceSearchRequest poiRequest;
    
    /**
     * Set independently of poiRequest; nothing here requires either or both to be present, and the
     * getter returns null for one never set.
     */
    private GeoCodingRequest geoCodingRequest;

    /**
     * The backup fields start as null or 0 and are not tied together: setting backupCandidate does
     * not fill the matching geocoding request, response or coordinates, so each one is set by its
     * own setter.
     */
    private TagCandidate backupCandidate = null;

    private com.fenvovel.onboard.search.address.datatype.GeoCodingResponse backupGeocoderResponse = null;
    private GeoCodingRequest backupGeoCodingRequest = null;

    /**
     * Starts at 0 and is set separately from backupSearchlon, so a caller storing a backup
     * position sets both.
     */
    private double backupSearchlat = 0;

    private double backupSearchlon = 0;
    
    // aggregated information of each Tag result
    private List<TagResultInfo> tagResultInfoList = new ArrayList<>();
    
    /**
     * Null, not an empty list, until setCachedSuggestions runs, so readers must check for null.
     */
    private List<Suggestion> cachedSuggestions = null;

	/**
	 * Held here as given; SearchContext has a field of the same type with its own getter and
	 * setter, and neither class keeps the two in step.
	 */
	private AddressIdentifyResponse addressIdentifyResponse;

    public List<Suggestion> getCachedSuggestions() {
        return cachedSuggestions;
    }

    public void setCachedSuggestions(List<Suggestion> cachedSuggestions) {
        this.cachedSuggestions = cachedSuggestions;
    }

    public TagCandidate getBackupCandidate() {
        return backupCandidate;
    }

    public void setBackupCandidate(TagCandidate backupCandidate) {
        this.backupCandidate = backupCandidate;
    }

    public com.fenvovel.onboard.search.address.datatype.GeoCodingResponse getBackupGeocoderResponse() {
        return backupGeocoderResponse;
    }

    public void setBackupGeocoderResponse(
            com.fenvovel.onboard.search.address.datatype.GeoCodingResponse backupGeocoderResponse) {
        this.backupGeocoderResponse = backupGeocoderResponse;
    }

    public GeoCodingRequest getBackupGeoCodingRequest() {
		return backupGeoCodingRequest;
	}

	public void setBackupGeoCodingRequest(GeoCodingRequest backupGeoCodingRequest) {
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

    
    /**
     * Gets a {@code List} of {@link TagCandidate}.
     * 
     * @return the tag candidates
     */
    public List<TagCandidate> getTagCandidates() {
        return tagCandidates;
    }

    /**
     * Sets the given instance of {@code List<TagCandidate>} to this
     * {@code OneboxContext}.
     * 
     * @param tagCandidates the tag candidates
     */
    public void setTagCandidates(List<TagCandidate> tagCandidates) {
        this.tagCandidates = tagCandidates;
    }

    /**
     * Gets the current instance of {@link PlaceSearchRequest}.
     * 
     * @return the POI request
     */
    public PlaceSearchRequest getPoiRequest() {
        return poiRequest;
    }

    /**
     * Sets the given instance of {@link PlaceSearchRequest} into this
     * {@code OneboxContext}.
     * 
     * @param poiRequest the POI request
     */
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
	 * Returns the field itself, not a copy, so additions made through the returned list land in
	 * this context just as addTagResultInfo's do.
	 */
	public List<TagResultInfo> getTagResultInfoList() {
        return tagResultInfoList;
    }

    /**
     * Appends without checking for null or duplicates, so info added twice appears twice; the
     * class has no setter or clear for this list.
     */
    public void addTagResultInfo(TagResultInfo tagResultInfo) {        
        tagResultInfoList.add(tagResultInfo);
       
    }
    
    public AddressIdentifyResponse getAddressIdentifyResponse() {
		return addressIdentifyResponse;
	}

	public void setAddressIdentifyResponse(AddressIdentifyResponse addressIdentifyResponse) {
		this.addressIdentifyResponse = addressIdentifyResponse;
	}

}
