/*
 * Carries the inputs of a word-suggestion request as plain mutable fields on top of
 * ServiceRequest: query text, result limit, anchor point, intent, locale and time-out.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.request.ServiceRequest;

import java.util.Locale;

/**
 *  Word suggestion service provide candidate word list for single word, and
 *  the word is part of or next word of the query.
 */
public class WordSuggestionRequest extends ServiceRequest {

    /**
     * Used only as the default limit of the no-argument constructor; setLimit and the full
     * constructor accept any value.
     */
    private static final int MAX_RESULT_LIMIT = 5;

    private static final long DEFAULT_TIME_OUT = 1000;

    private String query; // user query

    private int limit; // result limit

    private GeoPoint anchorPoint;

    private Intent intent;

    private Locale locale; // target locale

    private long timeOut;

    /**
     * Defaults to an empty query, a limit of 5, a fresh GeoPoint, the WS_DEFAULT intent and the
     * English locale.
     */
    public WordSuggestionRequest() {
        this("", MAX_RESULT_LIMIT, new GeoPoint(),Intent.WS_DEFAULT,Locale.ENGLISH);
    }

    public WordSuggestionRequest(
            String query,
            int resultLimit,
            GeoPoint anchorPoint,
            Intent intent,
            Locale locale) {
        this.query = query;
        this.limit = resultLimit;
        this.anchorPoint = anchorPoint;
        this.intent = intent;
        this.locale = locale;
        // The time-out is not a constructor argument. Every instance starts at 1000, and only
        // setTimeOut changes it.
        this.timeOut = DEFAULT_TIME_OUT;
    }

    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }

    public int getLimit() { return this.limit; }
    public void setLimit(int limit) { this.limit = limit; }

    public GeoPoint getAnchorPoint() { return anchorPoint; }
    public void setAnchorPoint(GeoPoint anchorPoint) { this.anchorPoint = anchorPoint; }

    public Intent getIntent() { return intent; }
    public void setIntent(Intent intent) { this.intent = intent; }

    public Locale getLocale() { return locale; }
    public void setLocale(Locale locale) { this.locale = locale; }

    public long getTimeOut() { return timeOut; }
    public void setTimeOut(long timeOut) { this.timeOut = timeOut; }

}
