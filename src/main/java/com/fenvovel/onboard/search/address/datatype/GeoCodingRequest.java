/*
 * Carries one geocoding query: the parsed input address with optional sub-admin addresses, an
 * anchor point and radius, the locale, paging bounds, and tuning values such as scope, precision
 * and priority. Standardized forms of the address and of the sub-admin list are built on the first
 * get and kept until the matching setter or reset clears them. Each build uses a region cache
 * chosen by the address country and the locale language. Sub-admin standardization copies the
 * parent's country and postal code into each sub-admin, so the parent address must be set first.
 * Most other members are plain get/set pairs.
 */
package com.fenvovel.onboard.search.address.datatype;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.search.address.config.GeocodingConfig;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.SearchContext;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Request to geocoding service
 * 
 */
public class GeoCodingRequest extends ServiceRequest {
    /**
     * Parent address. getStdAddress, getStdMultiAdmins, isNoAdmin and isDoorSearch all dereference
     * it, so it must be non-null before any of them is called.
     */
    private Address address;
    private List<Address> multiAdmins;
    /**
     * Lazy cache built by getStdAddress, where null means not yet built. setAddress and
     * resetStdAddress clear it, and setStdAddress replaces it directly.
     */
    private StdAddress stdAddress;
    /**
     * Lazy cache for multiAdmins: null means not yet built, and an empty list means built with no
     * sub-admins. Only setMultiAdmins and resetStdMultiAdmins clear it, so after a later
     * setAddress its entries still hold the earlier parent's country and postal code.
     */
    private List<StdAddress> stdMultiAdmins;
    private SearchType type;
    private GeoCode anchorpoint;
    private Locale locale;
    /**
     * Paging defaults start at the first result with no limit on the count; getRetrieveNumber
     * combines the two.
     */
    private int startIndex = 0;
    private int number = Integer.MAX_VALUE;
    private Intent intent;
    private OneboxRequest.MatchType matchType;
    private Precision precision = Precision.Fuzzy;
    private String query;
    /**
     * The default comes from the configured nearby radius in kilometres, narrowed to float, and is
     * read when the request object is created.
     */
    private float searchRadius = (float) GeocodingConfig.getNearbyRadiusInKM(); 

    private SearchContext searchContext;
    
    /**
     * Starts as an empty list rather than null, so callers can add to it or iterate it without a
     * null check unless a setter replaces it with null.
     */
    private List<ACCountry> countriesFromKnowledge = new ArrayList<ACCountry>();
    
    private String templateType;
    
    private boolean ignoreInputStdAddressFlag = false;
    
    /**
     * Starts at UNKNOWN, while scope and geocodingCommandPriority start as null.
     */
    private CloudQueryType cloudQueryType = CloudQueryType.UNKNOWN;
    
    private SearchScope scope;
    
    private GeocodingCommandPriority geocodingCommandPriority;
    
    /**
     * 搜索时选择的search scope
     *
     */
    public static enum SearchScope{
        NEAR_BY, IN_ADMIN, NEAR_BY_ADMIN, COUNTRY_WIDE
    }

    @Override
    public String toString() {
        // Lists only some of the fields; type, paging, scope, template type, the flags and the
        // standardized caches are left out.
        return "GeoCodingRequest [address=" + address + ", multiAdmins=" + multiAdmins + ", anchorpoint=" + anchorpoint
                + ", locale=" + locale + ", intent=" + intent + ", matchType=" + matchType + ", precision=" + precision
                + ", query=" + query + ", searchRadius=" + searchRadius + ", countriesFromKnowledge="
                + countriesFromKnowledge + "]";
    }    
    
    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public List<ACCountry> getCountriesFromKnowledge() {
        return countriesFromKnowledge;
    }

    public void setCountriesFromKnowledge(List<ACCountry> countriesFromKnowledge) {
        this.countriesFromKnowledge = countriesFromKnowledge;
    }

    public float getSearchRadius() {
        return searchRadius;
    }

    public void setSearchRadius(float searchRadius) {
        this.searchRadius = searchRadius;
    }

    public GeoCodingRequest(Address address) {
        // Delegates with no source ServiceRequest and no anchor point.
        this(null, address, null);
    }
    
    public GeoCodingRequest(Address address, GeoCode anchorpoint) {
        this(null, address, anchorpoint);
    }
    
    public GeoCodingRequest(ServiceRequest req, Address address) {
        super(req);
        this.address = address;
    }
    
    public GeoCodingRequest(ServiceRequest req, Address address, GeoCode anchorpoint) {
        super(req);
        this.address = address;
        this.anchorpoint = anchorpoint;
    }


    public Address getAddress() {
        return address;
    }


    public void setAddress(Address address) {
        this.address = address;
        // Clearing the cache makes the next getStdAddress standardize the new address; without
        // this step the old standardized form would be returned.
        this.resetStdAddress();
    }


    public List<Address> getMultiAdmins() {
        return multiAdmins;
    }

    public GeocodingCommandPriority getGeocodingCommandPriority() {
        return geocodingCommandPriority;
    }

    public void setGeocodingCommandPriority(GeocodingCommandPriority geocodingCommandPriority) {
        this.geocodingCommandPriority = geocodingCommandPriority;
    }

    public void setMultiAdmins(List<Address> multiAdmins) {
        this.multiAdmins = multiAdmins;
        // The same applies to the sub-admin cache; the list is stored as given.
        this.resetStdMultiAdmins();
    }

    public StdAddress getStdAddress() {
        // Built once. The region cache is looked up by the address country parsed through
        // KnowledgeUtil and by the locale language, which is null when no locale is set.
        if (this.stdAddress == null){
            RegionStdCache cache = StdCacheManager.getRegionCache(
                    KnowledgeUtil.getInstance().parseACCountry(address.getCountry()),
                    ACLanguage.parse(this.getLocaleLangugage()));
            this.stdAddress = new StdAddress(address, cache);
        }
        
        return this.stdAddress;
    }
    
    public List<StdAddress> getStdMultiAdmins() {
        // A null cache triggers a build. When multiAdmins is null or empty, the result is cached
        // as an empty list and no region cache is looked up.
        if (this.stdMultiAdmins == null) {
            this.stdMultiAdmins = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(this.multiAdmins)) {
                // A single region cache, keyed by the parent's country and the locale language,
                // serves every sub-admin.
                RegionStdCache cache = StdCacheManager.getRegionCache(
                        KnowledgeUtil.getInstance().parseACCountry(this.address.getCountry()),
                        ACLanguage.parse(this.getLocaleLangugage()));
                for (Address multiAdmin : this.multiAdmins) {
                    // Using the same parent's country and postal code
                    multiAdmin.setCountry(this.address.getCountry());
                    multiAdmin.setPostalcode(this.address.getPostalcode());
                    StdAddress stdMultiAdmin = new StdAddress(multiAdmin, cache);
                    this.stdMultiAdmins.add(stdMultiAdmin);
                }
            }
        }
        return this.stdMultiAdmins;
    }
    
    public void setStdAddress(StdAddress stdAddress) {
        this.stdAddress = stdAddress;
    }

    public void resetStdAddress(){
        this.stdAddress = null;
    }
    
    public void resetStdMultiAdmins(){
        this.stdMultiAdmins = null;
    }

    public static enum SearchType {
        KOR_OLD_ADDRESS, NEIGHBOURHOOD, LOCALITY, CITY, STREET, ZIP, XSTREET, STATE, COUNTY, COUNTRY, UNKNOWN
    }

    public SearchType getType() {
        return type;
    }
    public void setType(SearchType type) {
        this.type = type;
    }
    public GeoCode getAnchorpoint() {
        return anchorpoint;
    }
    public void setAnchorpoint(GeoCode anchorpoint) {
        this.anchorpoint = anchorpoint;
    }
    public int getStartIndex() {
        return startIndex;
    }
    
    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }
    /**
     * Private, so outside code sees number only through getRetrieveNumber.
     */
    private int getNumber() {
        return number;
    }
    public void setNumber(int number) {
        this.number = number;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return this.locale;
    }
    
    /**
     * Returns null when there is no locale; otherwise it returns the locale's language converted
     * by LanguageCode.getISO6392BLanguageCode.
     */
    public String getLocaleLangugage() {
        if (this.locale == null) {
            return null;
        }
        
        return LanguageCode.getISO6392BLanguageCode(this.locale.getLanguage());
    }

    public boolean isNoAdmin(){
        return address.isNoAdmin();
    }
    
    /**
     * True only when the address has a door value that is not null, empty or whitespace.
     */
    public boolean isDoorSearch() {
        return StringUtils.isNotBlank(address.getDoor());
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public OneboxRequest.MatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(OneboxRequest.MatchType matchType) {
        this.matchType = matchType;
    }

    public Precision getPrecision() {
        return precision;
    }

    public void setPrecision(Precision precision) {
        this.precision = precision;
    }

    public void setQuery(String query) {
        this.query = query;
    }
    
    public String getQuery() {
        return this.query;
    }

    /**
     * Counts from the first result, not from startIndex. For example, startIndex 20 and number 10
     * give 30. The sum is capped at Integer.MAX_VALUE, so with number still at Integer.MAX_VALUE
     * and startIndex 1 it gives Integer.MAX_VALUE.
     */
    public int getRetrieveNumber() {
        return (int) Math.min((long) number + startIndex, Integer.MAX_VALUE);
    }
    public SearchContext getSearchContext() {
        return searchContext;
    }

    public void setSearchContext(SearchContext searchContext) {
        this.searchContext = searchContext;
    }

    public boolean getIgnoreInputStdAddressFlag() {
        return ignoreInputStdAddressFlag;
    }

    public void setIgnoreInputStdAddressFlag(boolean ignoreInputStdAddressFlag) {
        this.ignoreInputStdAddressFlag = ignoreInputStdAddressFlag;
    }

    public CloudQueryType getCloudQueryType() {
        return cloudQueryType;
    }

    public void setCloudQueryType(CloudQueryType cloudQueryType) {
        this.cloudQueryType = cloudQueryType;
    }

    public SearchScope getScope() {
        return scope;
    }

    public void setScope(SearchScope scope) {
        this.scope = scope;
    }

    public static enum CloudQueryType {
        ALL, TAGGED, UNKNOWN
    }
}
