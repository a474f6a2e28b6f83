/*
 * Holds settings read from JSON with Gson. Each field's @SerializedName binds a snake_case key,
 * such as "base_uri" or "area_filter", to the field, so renaming a Java field leaves the JSON
 * format unchanged, but editing an annotation string changes the key that is expected. The class
 * has no logic beyond getters and setters and sets no defaults, so any key missing from the input
 * leaves its field null, including the lists and the Boolean. Nested types such as AreaFilter and
 * EngineConfig are filled from the matching JSON objects through their own fields.
 */
package com.fenvovel.entity.service.model.common.policy;

import com.fenvovel.search.policy.datatypes.PersonalizationEngine;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ApiConfiguration {

    //api settings
    @SerializedName("api_key")
    private String apiKey;
    @SerializedName("customer")
    private String customer;
    @SerializedName("product")
    private String product;
    @SerializedName("base_uri")
    private String baseURI;

    /**
     * Both data-source lists are kept exactly as given, and their getters return the same list
     * object, so changes made through a returned list alter this configuration.
     */
    @SerializedName("place_data_sources")
    private List<String> placeDataSources;

    @SerializedName("address_data_sources")
    private List<String> addressDataSources;

    /**
     * This field uses the EngineConfiguration type, while the address and rgc entries below use
     * EngineConfig, so these JSON objects are read with different shapes.
     */
    @SerializedName("cloud_engine_config")
    private EngineConfiguration cloudEngineConfig;

    @SerializedName("personalization_engine")
    private PersonalizationEngine personalizationEngine;

    /**
     * Marked deprecated; AreaFilter.getCountryFilter can build a CountryFilter from its own filter
     * type and country list.
     */
    @SerializedName("country_filter")
    @Deprecated
    private CountryFilter countryFilter;

    @SerializedName("area_filter")
    private AreaFilter areaFilter;

    /**
     * The field is boxed, so an absent "unification" key stays null. isUnification and
     * getUnification both return this same field, and unboxing either one into a boolean throws
     * NullPointerException when it is null.
     */
    @SerializedName("unification")
    private Boolean unification;

    @SerializedName("address_engine_config")
    private EngineConfig addressEngineConfig;

    @SerializedName("rgc_engine_config")
    private EngineConfig rgcEngineConfig;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getBaseURI() {
        return baseURI;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public List<String> getPlaceDataSources() {
        return placeDataSources;
    }

    public void setPlaceDataSources(List<String> placeDataSources) {
        this.placeDataSources = placeDataSources;
    }

    public List<String> getAddressDataSources() { return addressDataSources; }

    public void setAddressDataSources(List<String> addressDataSources) { this.addressDataSources = addressDataSources; }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public EngineConfiguration getCloudEngineConfig() {
        return cloudEngineConfig;
    }

    public void setCloudEngineConfig(EngineConfiguration cloudEngineConfig) {
        this.cloudEngineConfig = cloudEngineConfig;
    }

    public PersonalizationEngine getPersonalizationEngine() {
        return personalizationEngine;
    }

    public void setPersonalizationEngine(PersonalizationEngine personalizationEngine) {
        this.personalizationEngine = personalizationEngine;
    }

    public CountryFilter getCountryFilter() {
        return countryFilter;
    }

    public void setCountryFilter(CountryFilter countryFilter) {
        this.countryFilter = countryFilter;
    }

    public AreaFilter getAreaFilter() {
        return areaFilter;
    }

    public void setAreaFilter(AreaFilter areaFilter) {
        this.areaFilter = areaFilter;
    }

    public Boolean isUnification() {
        return unification;
    }

    public void setUnification(Boolean unification) {
        this.unification = unification;
    }

    public Boolean getUnification() {
        return unification;
    }

    public EngineConfig getAddressEngineConfig() { return addressEngineConfig; }

    public void setAddressEngineConfig(EngineConfig addressEngineConfig) { this.addressEngineConfig = addressEngineConfig; }

    public EngineConfig getRgcEngineConfig() { return rgcEngineConfig; }

    public void setRgcEngineConfig(EngineConfig rgcEngineConfig) { this.rgcEngineConfig = rgcEngineConfig; }
}
