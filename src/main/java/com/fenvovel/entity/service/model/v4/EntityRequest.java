/*
 * Holds the fields that every request class in these files inherits: request and reference ids,
 * request time, api key and user id, locale, context, region, user country, flags, address display
 * options, additional attribute types and an API configuration. Subclasses add their own query
 * parameters on top. Gson maps the annotated fields to snake_case keys.
 * isAdditionalAttributeRequired is the one method with logic; it lets handlers ask whether the
 * caller listed a given attribute type.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.AddressLine;
import com.fenvovel.entity.service.model.common.policy.ApiConfiguration;
import com.fenvovel.search.commons.types.Region;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Fields every entity service request shares.
 */
public class EntityRequest {
    @SerializedName("request_id")
    private String requestId;

    @SerializedName("reference_id")
    private String referenceId;

    /**
     * A primitive long, so an absent request_time reads as 0 rather than null.
     */
    @SerializedName("request_time")
    private long requestTime;

    @SerializedName("api_key")
    private String apiKey;

    @SerializedName("user_id")
    private String userId;

    private String locale;

    /**
     * A primitive boolean, so it is false unless a caller or the JSON sets it.
     */
    private boolean tndebug;

    private String context;

    private Region region;

    @SerializedName("user_country")
    private String userCountry;

    /**
     * This is the only flag initialised to true. A request built by the no-argument constructor
     * has personalization on until setEnablePersonalization(false) is called.
     */
    @SerializedName("enable_personalization")
    private boolean enablePersonalization = true;

    /**
     * EntitySearchResponse has a field with the same key, but it is a separate field, and nothing
     * here copies one into the other.
     */
    @SerializedName("force_data_locally")
    private boolean forceDataLocally;

    @SerializedName("address_line")
    private AddressLine addressLine;

    /**
     * Holds AddressType values. It stays null when the key is absent, and the getter returns null
     * rather than an empty list.
     */
    @SerializedName("address_hidden_element")
    private List<AddressType> addressHiddenElement;

    /**
     * This is the list that isAdditionalAttributeRequired searches.
     */
    @SerializedName("additional_attributes")
    private List<AdditionalAttributeType> additionalAttributes;

    @SerializedName("api_configuration")
    private ApiConfiguration apiConfiguration;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public boolean isTndebug() {
        return tndebug;
    }

    public void setTndebug(boolean tndebug) {
        this.tndebug = tndebug;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public String getUserCountry() {
        return userCountry;
    }

    public void setUserCountry(String userCountry) {
        this.userCountry = userCountry;
    }

    public boolean isEnablePersonalization() {
        return enablePersonalization;
    }

    public void setEnablePersonalization(boolean enablePersonalization) {
        this.enablePersonalization = enablePersonalization;
    }

    public boolean isForceDataLocally() {
        return forceDataLocally;
    }

    public void setForceDataLocally(boolean forceDataLocally) {
        this.forceDataLocally = forceDataLocally;
    }

    public AddressLine getAddressLine() {
        return addressLine;
    }

    public void setAddressLine(AddressLine addressLine) {
        this.addressLine = addressLine;
    }

    public List<AddressType> getAddressHiddenElement() {
        return addressHiddenElement;
    }

    public void setAddressHiddenElement(List<AddressType> addressHiddenElement) {
        this.addressHiddenElement = addressHiddenElement;
    }

    public List<AdditionalAttributeType> getAdditionalAttributes() {
        return additionalAttributes;
    }

    public void setAdditionalAttributes(List<AdditionalAttributeType> additionalAttributes) {
        this.additionalAttributes = additionalAttributes;
    }

    public ApiConfiguration getApiConfiguration() {
        return apiConfiguration;
    }

    public void setApiConfiguration(ApiConfiguration apiConfiguration) {
        this.apiConfiguration = apiConfiguration;
    }

    /**
     * Returns false when no list was given; otherwise it relies on the list's contains, which
     * compares with equals. For example, if the list holds only type T, passing T gives true and
     * any other type gives false. The null check stops requests that omit additional_attributes
     * from throwing NullPointerException.
     */
    public boolean isAdditionalAttributeRequired(AdditionalAttributeType type) {
        return additionalAttributes != null && additionalAttributes.contains(type);
    }
}
