/*
 * Bundles what a search service call needs: ids, mode and component, location, language, time and
 * feature contexts, data sources, filters, and per-program address and rgc engine configs. The
 * copy constructor builds a derived request that shares most references with its source.
 * isEnableUnification combines the stored flag with the current region and program.
 */
package com.fenvovel.onboard.commons.request;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.entity.service.model.common.AddressLine;
import com.fenvovel.entity.service.model.common.policy.AreaFilter;
import com.fenvovel.entity.service.model.common.policy.CountryFilter;
import com.fenvovel.entity.service.model.v4.AddressType;
import com.fenvovel.entity.service.model.v4.PlaceFilter;
import com.fenvovel.entity.service.model.v4.abtesting.FeatureContext;
import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.datatypes.PlaceDataSource;
import com.fenvovel.onboard.search.address.AddressEngine;
import com.fenvovel.onboard.search.places.context.TimeContext;
import com.fenvovel.search.commons.types.Product;
import com.fenvovel.search.commons.types.Program;
import com.fenvovel.search.commons.types.SearchComponent;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.ArrayList;
import java.util.List;

public class ServiceRequest {

  protected String requestId;

  protected String referenceId;

  protected String userId;

  protected SearchMode searchMode;
  
  protected SearchComponent searchComponent;

  protected LocationContext locationContext;

  protected LanguageContext languageContext;
  
  protected TimeContext timeContext;
  
  protected FeatureContext featureContext;

  protected List<PlaceDataSource> placeDataSources = new ArrayList<PlaceDataSource>();

  protected List<AddressDataSource> addressDataSources = new ArrayList<AddressDataSource>();

  /**
   * Each request gets its own EngineConfig whose default is AddressEngine.UNIFIED, so getEngine
   * returns UNIFIED for any program that has not been added.
   */
  protected EngineConfig<AddressEngine> addressEngines = new EngineConfig<>(AddressEngine.UNIFIED);
  
  protected EngineConfig<AddressEngine> rgcEngines = new EngineConfig<>(AddressEngine.UNIFIED);

  protected boolean enablePersonalization;

  /**
   * Starts at 0 and, like featureContext, rgcEngines and isLightSearch, is not carried over by the
   * copy constructor.
   */
  protected double placeExistenceScore = 0d;

  protected PlaceFilter placeFilter;

  protected AreaFilter areaFilter;

  protected boolean enableUnification = false;

  protected boolean isLightSearch = false;

  protected AddressLine addressLine;

  /**
   * Has no initial list, so getAddressHiddenElement returns null until it is set.
   */
  protected List<AddressType> addressHiddenElement;

  protected Product product;
  
    private boolean isNearbyOnly = false;

  public ServiceRequest() {}

  /**
   * Shallow copy: the lists, contexts, filters and address engine config are the same objects as
   * in the source, so adding a data source to one request adds it to the other. Fields it skips
   * (featureContext, rgcEngines, placeExistenceScore, isLightSearch) keep their defaults, so the
   * copy's rgcEngines falls back to UNIFIED for every program. A null source gives a request with
   * all defaults.
   */
  public ServiceRequest(ServiceRequest request){
    if(request != null){
      this.requestId = request.requestId;
      this.referenceId = request.referenceId;
      this.userId = request.userId;
      this.searchMode = request.searchMode;
      this.locationContext = request.locationContext;
      this.languageContext = request.getLanguageContext();
      this.placeDataSources = request.placeDataSources;
      this.addressDataSources = request.addressDataSources;
      this.enablePersonalization = request.isEnablePersonalization();
      // Reads through the getter, so the copy stores the flag already combined with the region
      // check as run on the source, not the raw stored value.
      this.enableUnification = request.isEnableUnification();
      this.addressLine = request.getAddressLine();
      this.addressHiddenElement = request.getAddressHiddenElement();
      this.areaFilter = request.areaFilter;
      this.searchComponent = request.searchComponent;
      this.timeContext = request.timeContext;
      this.addressEngines = request.addressEngines;
      this.isNearbyOnly = request.isNearbyOnly;
      this.placeFilter = request.placeFilter;
      this.product = request.product;
    }
  }
  
  public List<PlaceDataSource> getPlaceDataSources() {
    return placeDataSources;
  }

  public void setPlaceDataSources(List<PlaceDataSource> placeDataSources) {
    this.placeDataSources = placeDataSources;
  }

  public List<AddressDataSource> getAddressDataSources() {
    return addressDataSources;
  }

  public void setAddressDataSources(List<AddressDataSource> addressDataSources) {
    this.addressDataSources = addressDataSources;
  }

  public LocationContext getLocationContext() {
    return locationContext;
  }

  public void setLocationContext(LocationContext locationContext) {
    this.locationContext = locationContext;
  }

  public LanguageContext getLanguageContext() {
    return languageContext;
  }

  public void setLanguageContext(LanguageContext languageContext) {
    this.languageContext = languageContext;
  }

  public SearchMode getSearchMode() {
    return searchMode;
  }

  public void setSearchMode(SearchMode searchMode) {
    this.searchMode = searchMode;
  }

  public boolean isEnablePersonalization() {
    return enablePersonalization;
  }

  public void setEnablePersonalization(boolean enablePersonalization) {
    this.enablePersonalization = enablePersonalization;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public double getPlaceExistenceScore() {
    return placeExistenceScore;
  }

  public void setPlaceExistenceScore(double placeExistenceScore) {
    this.placeExistenceScore = placeExistenceScore;
  }

  public PlaceFilter getPlaceFilter() {
    return placeFilter;
  }

  public void setPlaceFilter(PlaceFilter placeFilter) {
    this.placeFilter = placeFilter;
  }

  /**
   * Returns null when no area filter is set; otherwise returns whatever country filter the area
   * filter holds.
   */
  public CountryFilter getCountryFilter() {
    CountryFilter countryFilter = null;
    if (areaFilter != null) {
      countryFilter = areaFilter.getCountryFilter();
    }
    return countryFilter;
  }

  /**
   * The stored flag alone is not enough. Region and program are checked on every call, so the
   * result can change without setEnableUnification being called.
   */
  public boolean isEnableUnification() {
    return enableUnification && regionProgramEnabled();
  }

  public void setEnableUnification(boolean enableUnification) {
    this.enableUnification = enableUnification;
  }

  /**
   * Returns false in KR and TW, true in CN only when the runtime program is DENALI, and true in
   * any other region. For example, region CN with a program other than DENALI gives false, so
   * unification stays off even when the flag is set.
   */
  protected boolean regionProgramEnabled() {
    return !(Region.getCurrentRegion() == Region.KR) && !(Region.getCurrentRegion() == Region.TW)
      && (!(Region.getCurrentRegion() == Region.CN) || SearchRuntime.getProgram().equals(
        Program.DENALI));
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

  public AreaFilter getAreaFilter() {
    return areaFilter;
  }

  public void setAreaFilter(AreaFilter areaFilter) {
    this.areaFilter = areaFilter;
  }

  /**
   * Nothing clears this flag once it is set on a request.
   */
  public void setLightSearch() {
    isLightSearch = true;
  }

  public boolean isLightSearch() {
    return isLightSearch;
  }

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

  public SearchComponent getSearchComponent() {
      return searchComponent;
  }

  public void setSearchComponent(SearchComponent searchComponent) {
      this.searchComponent = searchComponent;
  }

  public TimeContext getTimeContext() {
    return timeContext;
  }

  public void setTimeContext(TimeContext timeContext) {
    this.timeContext = timeContext;
  }
  
  public FeatureContext getFeatureContext() {
    return featureContext;
  }

  public void setFeatureContext(FeatureContext featureContext) {
    this.featureContext = featureContext;
  }

  public EngineConfig<AddressEngine> getAddressEngines() {
    return addressEngines;
  }

  /**
   * Replaces the whole config, including its default engine.
   */
  public void setAddressEngines(EngineConfig<AddressEngine> addressEngines) {
    this.addressEngines = addressEngines;
  }

  public Product getProduct() {
    return product;
  }

  public void setProduct(Product product) {
    this.product = product;
  }

  public EngineConfig<AddressEngine> getRgcEngines() {
    return rgcEngines;
  }

  public void setRgcEngines(EngineConfig<AddressEngine> rgcEngines) {
    this.rgcEngines = rgcEngines;
  }

  public boolean isNearbyOnly() {
    return isNearbyOnly;
  }

  public void setNearbyOnly(boolean nearbyOnly) {
    isNearbyOnly = nearbyOnly;
  }
}
