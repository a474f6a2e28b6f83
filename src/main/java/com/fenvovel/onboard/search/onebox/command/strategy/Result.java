/*
 * Holds one candidate answer to a onebox search. It keeps the geocoding and place-search
 * request/response pairs behind the answer and the tag candidate that produced it. It also carries
 * the scores used to compare it with other candidates (precision, worst precision, importance,
 * distance, within-area flag), the search coordinates, a timer and any autosuggest suggestions.
 * The predicates classify the result from which of these fields are set. ResultRanker and the
 * filtering code read these scores without null checks.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class Result
{
    private RequestWrapper<GeoCodingRequest> geoCodingRequestWrapper;

    private ResponseWrapper<GeoCodingResponse> geocoderResponseWrapper;

    private RequestWrapper<PlaceSearchRequest> placeRequestWrapper;

    private ResponseWrapper<PlaceSearchResponse> placeResponseWrapper;

    private TagCandidate tagCandidate;

    /**
     * Starts at NoResult rather than null, because ResultRanker calls getPrecision().better(...)
     * on every result it compares, scored or not.
     */
    private Precision precision = Precision.NoResult;

    /**
     * Also defaults to NoResult, so an unscored result reports the lowest level instead of null.
     */
    private Precision worstPrecision = Precision.NoResult;

    /**
     * Defaults to NoResult for the same reason as precision: ranking calls
     * getImportance().better(...) directly.
     */
    private Importance importance = Importance.NoResult;

    /**
     * Unlike the other scores this has no default and stays null until set, yet ranking
     * dereferences it, so it must be set before a list is ranked.
     */
    private Distance distance;

    /**
     * Defaults to true, so a result counts as inside the area unless something clears it.
     */
    private boolean withinArea = true;

    /**
     * Coordinates stay 0.0 until set.
     */
    private double searchLat;

    private double searchLon;

    private STimer stimer;

    /**
     * Null means this is not a suggestion result; an empty list still makes isSuggestionResult
     * true.
     */
    private List<Suggestion> suggestions;

    /**
     * Check whether this result is a place(POI entity)
     *
     * @return
     */
    public boolean isPoi()
    {
        // A place response with an empty or null POI list does not count as a POI.
        return placeResponseWrapper != null && placeResponseWrapper.getResponse() != null && CollectionUtils
                .isNotEmpty(placeResponseWrapper.getResponse().getPois());
    }

    /**
     * Check whether this result is a address(Address entity)
     *
     * @return
     */
    public boolean isAddress()
    {
        // Requires a non-empty address list and no place response wrapper at all. A result
        // carrying a place wrapper with zero POIs is therefore neither a POI nor an address.
        return geocoderResponseWrapper != null && geocoderResponseWrapper.getResponse() != null && CollectionUtils
                .isNotEmpty(geocoderResponseWrapper.getResponse().getAddresses()) && placeResponseWrapper == null;
    }

    public RequestWrapper<GeoCodingRequest> getGeoCodingRequestWrapper()
    {
        return geoCodingRequestWrapper;
    }

    public void setGeoCodingRequestWrapper(RequestWrapper<GeoCodingRequest> geoCodingRequestWrapper)
    {
        this.geoCodingRequestWrapper = geoCodingRequestWrapper;
    }

    public ResponseWrapper<GeoCodingResponse> getGeocoderResponseWrapper()
    {
        return geocoderResponseWrapper;
    }

    public void setGeocoderResponseWrapper(ResponseWrapper<GeoCodingResponse> geocoderResponseWrapper)
    {
        this.geocoderResponseWrapper = geocoderResponseWrapper;
    }

    public RequestWrapper<PlaceSearchRequest> getPlaceRequestWrapper()
    {
        return placeRequestWrapper;
    }

    public void setPlaceRequestWrapper(RequestWrapper<PlaceSearchRequest> placeRequestWrapper)
    {
        this.placeRequestWrapper = placeRequestWrapper;
    }

    public ResponseWrapper<PlaceSearchResponse> getPlaceResponseWrapper()
    {
        return placeResponseWrapper;
    }

    public void setPlaceResponseWrapper(ResponseWrapper<PlaceSearchResponse> placeResponseWrapper)
    {
        this.placeResponseWrapper = placeResponseWrapper;
    }

    public TagCandidate getTagCandidate()
    {
        return tagCandidate;
    }

    public void setTagCandidate(TagCandidate tagCandidate)
    {
        this.tagCandidate = tagCandidate;
    }

    public Precision getPrecision()
    {
        return precision;
    }

    public void setPrecision(Precision precision)
    {
        this.precision = precision;
    }

    public Precision getWorstPrecision()
    {
        return worstPrecision;
    }

    public void setWorstPrecision(Precision worstPrecision)
    {
        this.worstPrecision = worstPrecision;
    }

    public Importance getImportance()
    {
        return importance;
    }

    public void setImportance(Importance importance)
    {
        this.importance = importance;
    }

    public Distance getDistance()
    {
        return distance;
    }

    public void setDistance(Distance distance)
    {
        this.distance = distance;
    }

    public boolean isWithinArea()
    {
        return withinArea;
    }

    public void setWithinArea(boolean withinArea)
    {
        this.withinArea = withinArea;
    }

    public double getSearchLat()
    {
        return searchLat;
    }

    public void setSearchLat(double searchLat)
    {
        this.searchLat = searchLat;
    }

    public double getSearchLon()
    {
        return searchLon;
    }

    public void setSearchLon(double searchLon)
    {
        this.searchLon = searchLon;
    }

    public STimer getSTimer()
    {
        return stimer;
    }

    public void setSTimer(STimer stimer)
    {
        this.stimer = stimer;
    }

    public List<Suggestion> getSuggestions()
    {
        return suggestions;
    }

    public void setSuggestions(List<Suggestion> suggestions)
    {
        this.suggestions = suggestions;
    }

    /**
     * Check whether this result is search result, include POI and address.
     *
     * @return
     */
    public boolean isSearchResult()
    {
        // Needs a tag candidate plus at least one non-null response, but does not look at the
        // lists. For example, a geocoder response with no addresses gives true here but false from
        // isAddress.
        return tagCandidate != null && ((geocoderResponseWrapper != null
                && geocoderResponseWrapper.getResponse() != null) || (
                placeResponseWrapper != null && placeResponseWrapper.getResponse() != null));
    }

    /**
     * Check whether this result is suggestion result
     *
     * @return
     */
    public boolean isSuggestionResult()
    {
        // Only the null check matters, so setting an empty list still marks this as a suggestion
        // result.
        return suggestions != null;
    }
}
