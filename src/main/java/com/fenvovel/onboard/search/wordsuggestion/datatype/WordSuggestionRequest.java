/*
 * Carries the parameters of one word-suggestion call: query text, result limit, anchor point,
 * intent, locale, timeout and a flag for auto-sourced words only. It also decides between cloud
 * and onboard mode. The no-argument constructor fills in defaults through the full constructor,
 * and that constructor sets the timeout to DEFAULT_TIME_OUT, so every construction path starts
 * with the same timeout. isOnboardMode is defined as the negation of isCloudMode, so the two
 * always agree.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype;

import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.Locale;

public class WordSuggestionRequest extends ServiceRequest{
    private String query;
    private int limit;
    private GeoPoint anchorPoint;
    private Intent intent;
    private Locale locale;
    /**
     * Starts false on every construction path; only setWordFromAutoOnly changes it.
     */
    private boolean wordFromAutoOnly = false;
    private long timeOut;

    private static final int DEFAULT_RESULT_LIMIT = 10;
    private static final long DEFAULT_TIME_OUT = 1000;

    /**
     * Defaults: empty query, limit 10, a fresh GeoPoint, Intent.WS_DEFAULT and English.
     */
    public WordSuggestionRequest(){
        this("",DEFAULT_RESULT_LIMIT,new GeoPoint(), Intent.WS_DEFAULT, Locale.ENGLISH);
    }

    public WordSuggestionRequest(String query, int limit, GeoPoint anchorPoint, Intent intent, Locale locale){
        this.query = query;
        this.limit = limit;
        this.anchorPoint = anchorPoint;
        this.intent = intent;
        this.locale = locale;
        this.timeOut = DEFAULT_TIME_OUT;
    }

    public String getQuery(){
        return query;
    }

    public void setQuery(String query){
        this.query = query;
    }

    public int getLimit(){
        return limit;
    }

    public void setLimit(int limit){
        this.limit = limit;
    }

    public GeoPoint getAnchorPoint(){
        return anchorPoint;
    }

    public void setAnchorPoint(GeoPoint anchorPoint){
        this.anchorPoint = anchorPoint;
    }

    public Intent getIntent(){
        return intent;
    }

    public void setIntent(Intent intent){
        this.intent = intent;
    }

    public Locale getLocale(){
        return locale;
    }

    public void setLocale(Locale locale){
        this.locale = locale;
    }

    public long getTimeOut(){ return timeOut; }

    public void setTimeOut(long timeOut){ this.timeOut = timeOut; }

    public boolean isOnboardMode(){
        return !isCloudMode();
    }

    /**
     * Cloud wins if either the process-wide SearchRuntime mode or the request's own searchMode
     * field from ServiceRequest equals Cloud. A null or any other mode in both places gives false,
     * which makes the request onboard.
     */
    public boolean isCloudMode(){
        SearchMode searchMode = SearchRuntime.getSearchMode();
        if(searchMode != null && searchMode.equals(SearchMode.Cloud)){
            return true;
        }
        if(this.searchMode != null && this.searchMode.equals(SearchMode.Cloud)){
            return true;
        }
        return false;
    }

    public boolean isWordFromAutoOnly() {
        return wordFromAutoOnly;
    }

    public void setWordFromAutoOnly(boolean wordFromAutoOnly) {
        this.wordFromAutoOnly = wordFromAutoOnly;
    }
}
