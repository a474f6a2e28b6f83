/*
 * Plain settings bean read from and written to JSON by Gson, each field bound to the snake_case
 * key in its @SerializedName annotation, so config files must use that key and not the field name.
 * Gson creates the object through the implicit no-argument constructor, so any key missing from
 * the JSON keeps the field's initial value: 10000 for each timeout, Thread.NORM_PRIORITY for the
 * init thread priority, and false, 0 or null for the rest. Setters store whatever they are given,
 * and nothing is validated or cross-checked here.
 */
package com.fenvovel.entity.bindings.android;

import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.search.commons.types.SearchMode;
import com.google.gson.annotations.SerializedName;

/**
 * Settings a host hands to EmbeddedEntityService or CloudEntityService. Timeouts are in milliseconds.
 */
public class EntityServiceConfig {
    /**
     * File-system paths for the embedded index and its two databases; each stays null until set,
     * and nothing here checks that the files exist.
     */
    @SerializedName("embedded_index_path")
    private String embeddedIndexPath;

    @SerializedName("embedded_action_log_dbpath")
    private String embeddedActionLogDBPath;

    @SerializedName("baseline_dbpath")
    private String baselineDBPath;

    /**
     * Cloud address and credentials, all plain strings with no default, so a config that omits
     * them leaves null.
     */
    @SerializedName("cloud_end_point")
    private String cloudEndPoint;

    @SerializedName("api_key")
    private String apiKey;

    /**
     * Not marked transient, so Gson writes it out with the other fields whenever this object is
     * serialized back to JSON.
     */
    @SerializedName("api_secret")
    private String apiSecret;

    /**
     * Free-form source names; no set of allowed values is checked here.
     */
    @SerializedName("entity_source")
    private String entitySource;

    @SerializedName("geo_source")
    private String geoSource;

    /**
     * GeoPoint has no annotations, so its JSON keys are its field names, e.g. {"latitude": 37.77,
     * "longitude": -122.42}; null when the key is absent.
     */
    @SerializedName("init_location")
    private GeoPoint initLocation;

    /**
     * Nested object holding the six incremental keys; it stays null when incremental_config is
     * absent, so readers must handle null.
     */
    @SerializedName("incremental_config")
    private IncrementalConfig incrementalConfig;

    @SerializedName("async_initialization")
    private boolean asyncInitialization;

    /**
     * Thread.NORM_PRIORITY is 5 on Java's 1 to 10 scale; the value is stored unchecked, so a
     * number outside that range only fails if it is later passed to Thread.setPriority.
     */
    @SerializedName("ansyc_init_thread_priority")
    private int ansycInitThreadPriority = Thread.NORM_PRIORITY;

    @SerializedName("enable_embedded_personalization")
    private boolean enableEmbeddedPersonalization;

    /**
     * Defaults to 0 and is stored as given, negative values included.
     */
    @SerializedName("number_of_retry")
    private int numberOfRetry;

    @SerializedName("search_mode")
    private SearchMode searchMode;

    /**
     * Each timeout from here down starts at 10000 ms, which is 10 seconds, and is kept as given,
     * so 0 or a negative value reaches whoever reads it unchanged.
     */
    @SerializedName("search_timeout")
    private int searchTimeout = 10000;

    @SerializedName("suggestion_timeout")
    private int suggestionTimeout = 10000;

    @SerializedName("word_suggestion_timeout")
    private int wordSuggestionTimeout = 10000;

    @SerializedName("detail_timeout")
    private int detailTimeout = 10000;

    @SerializedName("rgc_timeout")
    private int rgcTimeout = 10000;

    @SerializedName("category_timeout")
    private int categoryTimeout = 10000;

    @SerializedName("group_search_timeout")
    private int groupSearchTimeout = 10000;

    @SerializedName("discover_timeout")
    private int discoverTimeout = 10000;

    @SerializedName("exit_search_timeout")
    private int exitSearchTimeout = 10000;

    @SerializedName("dts_timeout")
    private int dtsTimeout = 10000;

    @SerializedName("dts_filter_timeout")
    private int dtsFilterTimeout = 10000;

    public String getEmbeddedIndexPath() {
        return embeddedIndexPath;
    }

    public void setEmbeddedIndexPath(String embeddedIndexPath) {
        this.embeddedIndexPath = embeddedIndexPath;
    }

    public String getEmbeddedActionLogDBPath() {
        return embeddedActionLogDBPath;
    }

    public void setEmbeddedActionLogDBPath(String embeddedActionLogDBPath) {
        this.embeddedActionLogDBPath = embeddedActionLogDBPath;
    }

    public String getBaselineDBPath() {
        return baselineDBPath;
    }

    public void setBaselineDBPath(String baselineDBPath) {
        this.baselineDBPath = baselineDBPath;
    }

    public String getCloudEndPoint() {
        return cloudEndPoint;
    }

    public void setCloudEndPoint(String cloudEndPoint) {
        this.cloudEndPoint = cloudEndPoint;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }

    public String getEntitySource() {
        return entitySource;
    }

    public void setEntitySource(String entitySource) {
        this.entitySource = entitySource;
    }

    public String getGeoSource() {
        return geoSource;
    }

    public void setGeoSource(String geoSource) {
        this.geoSource = geoSource;
    }

    public GeoPoint getInitLocation() {
        return initLocation;
    }

    public void setInitLocation(GeoPoint initLocation) {
        this.initLocation = initLocation;
    }

    public IncrementalConfig getIncrementalConfig() {
        return incrementalConfig;
    }

    public void setIncrementalConfig(IncrementalConfig incrementalConfig) {
        this.incrementalConfig = incrementalConfig;
    }

    /**
     * Only a stored flag; whether initialization actually runs on another thread is up to the
     * service that reads it.
     */
    public boolean isAsyncInitialization() {
        return asyncInitialization;
    }

    public void setAsyncInitialization(boolean asyncInitialization) {
        this.asyncInitialization = asyncInitialization;
    }

    /**
     * The accessor names keep the field's spelling, so the bean property is
     * ansycInitThreadPriority, matching its JSON key.
     */
    public int getAnsycInitThreadPriority() {
        return ansycInitThreadPriority;
    }

    public void setAnsycInitThreadPriority(int ansycInitThreadPriority) {
        this.ansycInitThreadPriority = ansycInitThreadPriority;
    }

    public boolean isEnableEmbeddedPersonalization() {
        return enableEmbeddedPersonalization;
    }

    public void setEnableEmbeddedPersonalization(boolean enableEmbeddedPersonalization) {
        this.enableEmbeddedPersonalization = enableEmbeddedPersonalization;
    }

    public int getNumberOfRetry() {
        return numberOfRetry;
    }

    public void setNumberOfRetry(int numberOfRetry) {
        this.numberOfRetry = numberOfRetry;
    }

    public SearchMode getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(SearchMode searchMode) {
        this.searchMode = searchMode;
    }

    public int getSearchTimeout() {
        return searchTimeout;
    }

    public void setSearchTimeout(int searchTimeout) {
        this.searchTimeout = searchTimeout;
    }

    public int getSuggestionTimeout() {
        return suggestionTimeout;
    }

    public void setSuggestionTimeout(int suggestionTimeout) {
        this.suggestionTimeout = suggestionTimeout;
    }

    public int getWordSuggestionTimeout() {
        return wordSuggestionTimeout;
    }

    public void setWordSuggestionTimeout(int wordSuggestionTimeout) {
        this.wordSuggestionTimeout = wordSuggestionTimeout;
    }

    public int getDetailTimeout() {
        return detailTimeout;
    }

    public void setDetailTimeout(int detailTimeout) {
        this.detailTimeout = detailTimeout;
    }

    public int getRgcTimeout() {
        return rgcTimeout;
    }

    public void setRgcTimeout(int rgcTimeout) {
        this.rgcTimeout = rgcTimeout;
    }

    public int getCategoryTimeout() {
        return categoryTimeout;
    }

    public void setCategoryTimeout(int categoryTimeout) {
        this.categoryTimeout = categoryTimeout;
    }

    public int getGroupSearchTimeout() {
        return groupSearchTimeout;
    }

    public void setGroupSearchTimeout(int groupSearchTimeout) {
        this.groupSearchTimeout = groupSearchTimeout;
    }

    public int getDiscoverTimeout() {
        return discoverTimeout;
    }

    public void setDiscoverTimeout(int discoverTimeout) {
        this.discoverTimeout = discoverTimeout;
    }

    public int getExitSearchTimeout() {
        return exitSearchTimeout;
    }

    public void setExitSearchTimeout(int exitSearchTimeout) {
        this.exitSearchTimeout = exitSearchTimeout;
    }

    public int getDtsTimeout() {
        return dtsTimeout;
    }

    public void setDtsTimeout(int dtsTimeout) {
        this.dtsTimeout = dtsTimeout;
    }

    public int getDtsFilterTimeout() {
        return dtsFilterTimeout;
    }

    public void setDtsFilterTimeout(int dtsFilterTimeout) {
        this.dtsFilterTimeout = dtsFilterTimeout;
    }
}
