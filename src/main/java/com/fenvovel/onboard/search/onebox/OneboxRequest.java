/*
 * Carries one onebox search's inputs through the search flow. Paginator trims results to the
 * window from startIndex to startIndex + number, and RequestHelper turns these fields into place
 * and geocoding requests that ask for startIndex + number results from index 0. lat and lon act as
 * the user position and as the admin-center anchor, while locale, intent and matchType pass on to
 * the downstream requests.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.onebox.parser.datatypes.MultiboxAdminType;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.request.ServiceRequest;

import java.util.Locale;

/**
 * A onebox search: one free-text query (or an already tagged query) around a location, with the
 * page asked for. The shared request settings come from ServiceRequest.
 */
public class OneboxRequest extends ServiceRequest {

    /**
     * How closely results must match the query.
     */
    public enum MatchType {
        Exact,
        Partial,
        Fuzzy
    }

    /**
     * When this is empty, RequestHelper uses tagQuery.toQuery() as the language detection text
     * instead. setUserOrigQuery also parses this value again as a TagQuery.
     */
    private String query;

    private TagQuery tagQuery;

    private double lat;

    private double lon;

    private Locale locale;

    /**
     * Zero-based first result of the page. With startIndex 20 and number 10, downstream searches
     * ask for 30 results and Paginator keeps items 20 to 29.
     */
    private int startIndex;

    /**
     * A value of zero or less makes Paginator leave every list unsliced.
     */
    private int number;

    /**
     * Fuzzy unless set. createGeoCodingRequest still forces Exact for a leading address token,
     * certain street or zip candidates, or a light search.
     */
    private MatchType matchType = MatchType.Fuzzy;

    private Intent intent;

    public OneboxRequest() {
    }

    public OneboxRequest(ServiceRequest source) {
        super(source);
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public TagQuery getTagQuery() {
        return tagQuery;
    }

    public void setTagQuery(TagQuery tagQuery) {
        this.tagQuery = tagQuery;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public MatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(MatchType matchType) {
        this.matchType = matchType;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Copied onto each place search request that RequestHelper builds.
     */
    private boolean fromMultibox = false;

    private boolean hasGoodSuggestionCandidate = false;

    private MultiboxAdminType multiboxAdminType = MultiboxAdminType.Unknown;

    public boolean isFromMultibox() {
        return fromMultibox;
    }

    public void setFromMultibox(boolean fromMultibox) {
        this.fromMultibox = fromMultibox;
    }

    public boolean isHasGoodSuggestionCandidate() {
        return hasGoodSuggestionCandidate;
    }

    public void setHasGoodSuggestionCandidate(boolean hasGoodSuggestionCandidate) {
        this.hasGoodSuggestionCandidate = hasGoodSuggestionCandidate;
    }

    public MultiboxAdminType getMultiboxAdminType() {
        return multiboxAdminType;
    }

    public void setMultiboxAdminType(MultiboxAdminType multiboxAdminType) {
        this.multiboxAdminType = multiboxAdminType;
    }
}
