/*
 * Carries the parameters for a single name search: query text, languages, location as anchor point
 * or geohashes, index selection flags, limits and the candidates gathered so far. The constructor
 * gives every list, the anchor point, the locale and the query a non-null default, while the
 * language and location contexts stay null until they are set. Searchers read it directly;
 * KnowledgeSearcher, for one, reads the query, the language list, the geohash list and the anchor
 * point. toString turns the current settings into a semicolon-separated line for logs.
 */
package com.fenvovel.onboard.search.wordsuggestion.search;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.MultiBoxQuery;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This is the request for the name searchers.
 */
public class NameSearcherRequest {

    /**
     * Starting value of limit for every new request.
     */
    private static final int DEFAULT_LIMIT = 50;

    /**
     * Multi-box Query
     */
    private MultiBoxQuery multiBoxQuery;

    /**
     * The Query
     */
    private String query;
    private int limit;

    /**
     * The language list
     */
    private List<String> langList;

    /**
     * The anchor point
     */
    private GeoPoint anchorPoint;

    /**
     * The GeoHash list if the anchor point is not set
     */
    private List<String> geohashList;

    /**
     * The Locale for the auto-complete search
     */
    private Locale locale;

    /**
     * The flag if it needs to search names in Local Words Index
     */
    private boolean searchInLocal;

    /**
     * The flag if it needs to search names in Top Words Index
     */
    private boolean searchInTop;

    /**
     * The flag if it needs to search names in Global Words Index
     */
    private boolean searchInGlobal;

    /**
     * The flag if it needs to retrieve all of name fields for a specified name candidate
     */
    private boolean needRetrieveDocument;

    /**
     * The name candidate list which is matched with the query.
     */
    private List<NameCandidate> nameCandidates;

    /**
     * Not set by the constructor, so this and locationContext are null until a caller supplies
     * them.
     */
    private LanguageContext langContext;

    private LocationContext locationContext;

    // Search preferred/non-preferred only
    private boolean searchPreferredOnly;
    /**
     * The setters for these two flags take no argument and only turn them on, so once a request is
     * marked it stays marked.
     */
    private boolean searchNonPreferredOnly;

    private String usrId;

    /**
     * Requests run in Onboard mode unless a caller changes it.
     */
    private SearchMode searchMode = SearchMode.Onboard;

    /**
     * -1 means no timeout has been given; see isValidTimeout.
     */
    private long timeout = -1L;

    public NameSearcherRequest() {
        this.multiBoxQuery = new MultiBoxQuery();
        this.query = "";
        this.limit = DEFAULT_LIMIT;
        this.langList = new ArrayList<String>();
        this.anchorPoint = new GeoPoint();
        this.geohashList = new ArrayList<String>();
        // Default locale, printed as en_US by toString.
        this.locale = new Locale("en", "US");
        this.searchInLocal = false;
        this.searchInTop = false;
        this.searchInGlobal = false;
        this.needRetrieveDocument = false;
        this.nameCandidates = new ArrayList<NameCandidate>();
        this.searchPreferredOnly = false;
        this.searchNonPreferredOnly = false;
        // Starts as an empty string, so toString prints "userId=;" when no user is set.
        this.setUsrId("");
    }

    public MultiBoxQuery getMultiBoxQuery() {
        return multiBoxQuery;
    }

    public void setMultiBoxQuery(MultiBoxQuery multiBoxQuery) {
        this.multiBoxQuery = multiBoxQuery;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public List<String> getLangList() {
        return langList;
    }

    /**
     * Stores the caller's list itself, so later addLanguage and clearLangList calls change that
     * same list.
     */
    public void setLangList(List<String> langList) {
        this.langList = langList;
    }

    public void clearLangList() {
        langList.clear();
    }

    public void addLanguage(String language) {
        langList.add(language);
    }

    public GeoPoint getAnchorPoint() {
        return anchorPoint;
    }

    public void setAnchorPoint(GeoPoint anchorPoint) {
        this.anchorPoint = anchorPoint;
    }

    public void clearGeohashList() {
        geohashList.clear();
    }

    /**
     * Returns the live list; KnowledgeSearcher treats an empty one as meaning the anchor point
     * should define the area.
     */
    public List<String> getGeohashList() {
        return geohashList;
    }

    /**
     * Like setLangList, keeps the given list itself, so addGeohash and clearGeohashList act on the
     * caller's list.
     */
    public void setGeohashList(List<String> geohashList) {
        this.geohashList = geohashList;
    }

    public void addGeohash(String geohash) {
        geohashList.add(geohash);
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public boolean isSearchInLocal() {
        return searchInLocal;
    }

    public void setSearchInLocal(boolean searchInLocal) {
        this.searchInLocal = searchInLocal;
    }

    public boolean isSearchInTop() {
        return searchInTop;
    }

    public void setSearchInTop(boolean searchInTop) {
        this.searchInTop = searchInTop;
    }

    public boolean isSearchInGlobal() {
        return searchInGlobal;
    }

    public void setSearchInGlobal(boolean searchInGlobal) {
        this.searchInGlobal = searchInGlobal;
    }

    public boolean isNeedRetrieveDocument() {
        return needRetrieveDocument;
    }

    public void setNeedRetrieveDocument(boolean needRetrieveDocument) {
        this.needRetrieveDocument = needRetrieveDocument;
    }

    /**
     * Each of the three "Only" setters leaves exactly one index flag true and clears the other
     * two.
     */
    public void setSearchInLocalOnly() {
        setSearchInGlobal(false);
        setSearchInTop(false);
        setSearchInLocal(true);
    }

    public void setSearchInGlobalOnly() {
        setSearchInGlobal(true);
        setSearchInTop(false);
        setSearchInLocal(false);
    }

    public void setSearchInTopOnly() {
        setSearchInGlobal(false);
        setSearchInTop(true);
        setSearchInLocal(false);
    }

    /**
     * Returns the live list, so candidates added here are visible to everyone holding the request.
     */
    public List<NameCandidate> getNameCandidates() {
        return nameCandidates;
    }

    public void addNameCandidate(NameCandidate candidate) {
        nameCandidates.add(candidate);
    }

    public void clearNameCandidates() {
        nameCandidates.clear();
    }

    public LanguageContext getLangContext() {
        return langContext;
    }

    public void setLangContext(LanguageContext langContext) {
        this.langContext = langContext;
    }

    public LocationContext getLocationContext() {
        return locationContext;
    }

    public void setLocationContext(LocationContext locationContext) {
        this.locationContext = locationContext;
    }

    public boolean isSearchPreferredOnly() {
        return searchPreferredOnly;
    }

    public void setSearchPreferredOnly() {
        this.searchPreferredOnly = true;
    }

    public boolean isSearchNonPreferredOnly() {
        return searchNonPreferredOnly;
    }

    public void setSearchNonPreferredOnly() {
        this.searchNonPreferredOnly = true;
    }

    public String getUsrId() {
        return usrId;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Any value above zero counts; for example 500 is valid, while 0 and the default -1 are not.
     */
    public boolean isValidTimeout() {
        return this.timeout > 0;
    }

    public SearchMode getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(SearchMode searchMode) {
        this.searchMode = searchMode;
    }

    @Override
    public String toString(){
        // Example: query "caf" with languages "en" and "fr" and all other settings at their
        // defaults gives "query=caf;", then an mbquery entry only if the multi-box query prints
        // anything, then "lang=en+fr;", and later "locale=en_US;limit=50;".
        StringBuilder buf = new StringBuilder();

        // Optional entries such as the query, multi-box query, languages, geohashes and point are
        // written only when present or valid; every other entry is always written.
        if (StringUtils.isNotEmpty(query)) {
            buf.append("query=").append(query).append(";");
        }

        String mbQueryLog = multiBoxQuery.toString();
        if (StringUtils.isNotEmpty(mbQueryLog)) {
            buf.append("mbquery=").append(mbQueryLog).append(";");
        }

        if (CollectionUtils.isNotEmpty(langList)) {
            // Languages and geohashes are joined with '+' so they do not clash with the ';'
            // separator between entries.
            buf.append("lang=").append(StringUtils.join(langList, '+')).append(";");
        }

        if (CollectionUtils.isNotEmpty(geohashList)) {
            buf.append("gh=").append(StringUtils.join(geohashList, '+')).append(";");
        }

        // A point that fails isValid is left out of the log line entirely.
        if (anchorPoint.isValid()) {
            buf.append("point=").append(anchorPoint.toString()).append(";");
        }

        buf.append("locale=").append(locale).append(";");

        buf.append("limit=").append(limit).append(";");

        buf.append("searchInLocal=").append(searchInLocal).append(";");
        buf.append("searchInTop=").append(searchInTop).append(";");
        buf.append("searchInGlobal=").append(searchInGlobal).append(";");
        buf.append("needRetrieveDocument=").append(needRetrieveDocument).append(";");

        buf.append("preferredOnly=").append(searchPreferredOnly).append(";");
        buf.append("nonPreferredOnly=").append(searchNonPreferredOnly).append(";");

        buf.append("searchMode=").append(searchMode).append(";");

        // The user id is logged under the key "userId", even though the field is named usrId.
        buf.append("userId=").append(usrId).append(";");

        return buf.toString();
    }
}
