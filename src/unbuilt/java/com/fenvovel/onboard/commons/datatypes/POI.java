/*
 * Carries one point of interest through search and ranking: identity and vendor ids, names and
 * per-language ranking names, a display location and a navigation location, address strings,
 * categories and importance tags, vendor facets, and ranking data such as distances, scores and
 * relevance features. The display and navigation sides are linked: setting the display latitude or
 * longitude also fills the navigation point while that point is not valid. getStreet and
 * getDoorNum choose between the two sides by whether a display street is present.
 * getQuantizedImportance and getQuantizedRelevance turn raw tags into coarse levels, and toString
 * prints those derived values next to the stored ones.
 */
package com.fenvovel.onboard.commons.datatypes;

import com.fenvovel.entity.service.model.common.Category;
import com.fenvovel.entity.service.model.common.vendor.MichelinAttributes;
import com.fenvovel.entity.service.model.common.vendor.WCityAttributes;
import com.fenvovel.entity.service.model.v4.Facet;
import com.fenvovel.entity.service.model.v4.FacetOpenHours;
import com.fenvovel.entity.service.model.v4.FacetOverview;
import com.fenvovel.entity.service.model.v4.FacetPriceInfo;
import com.fenvovel.entity.service.model.v4.FacetPriceLevel;
import com.fenvovel.entity.service.model.v4.FacetRating;
import com.fenvovel.entity.service.model.v4.Review;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.search.personalization.PersonalizationExplanation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;

public class POI {

    // POI id.
    private String id;

    /**
     * Null until setVendorId runs; no default set is created.
     */
    private Set<String> vendorId;

    // poi names
    private String name;
    private String matchedName;
    /**
     * Starts as an empty holder, so callers can fill its maps without creating one first.
     */
    private POINameForRank poiNameForRank = new POINameForRank();
    private String selectedLang = null;
    /**
     * Stays at -1 until setBestNameScore is called.
     */
    private double bestNameScore = -1;

    /**
     * location is used for display purpose, navLocation (with navDoorNum and navStreet) for navigation purpose.
     */
    private GeoPoint location = new GeoPoint();
    /**
     * Starts empty; setIntLat and setIntLon copy display coordinates into it for as long as
     * isValid reports it as not valid.
     */
    private GeoPoint navLocation = new GeoPoint();

    private String disDoorNum;
    private String navDoorNum;
    private String disStreet;
    private String navStreet;

    private String city;
    private String state;
    private String county;
    private String country;
    private String buildUp;
    private String postalcode;
    private int[] categoryIds;
    private List<Category> categories;

    private PoiImportance[] importances;

    /**
     * Starts as an empty set, but setChainIds can replace it with any value, including null.
     */
    private Set<Integer> chainIds = new HashSet<Integer>();

    private String[] phone;
    private List<EncodedPhone> encodedPhone;

    private String airportCode;

    private Set<String> servedCities;

    private float distance;

    /**
     * toString labels this distance2anchor, while distance is labelled distance2user.
     */
    private float distance4Ranking;

    private String displayAddress;

    private Document document;

    private MichelinAttributes michelinAttributes;// for Michelin
    private WCityAttributes wcityAttributes;

    private Review review;
    private FacetOpenHours openHours;
    private FacetOverview overview;
    private FacetPriceLevel priceLevel;
    private FacetRating rating;
    private FacetPriceInfo priceInfo;

    private String website;

    private String email;

    private String pvID;

    private int priority;

    /**
     * Starts as an empty score holder, so getRelevanceScore returns an object ready for setScore
     * calls unless it is replaced.
     */
    private PlaceRelevanceScore relevanceScore = new PlaceRelevanceScore();

    private Facet facet;

    // quantized relevance, Exact when unset
    private Precision quantizedRelevance;

    private PersonalizationExplanation personalizationExplanation;

    private List<Integer> dominantCategoryList;

    // disables the POI boost
    private boolean disableBoost;

    private MatchType matchType;
    /**
     * Plain stored value; nothing in this class derives it.
     */
    private double score;

    // vendor code, which is different from vendor id
    private Set<String> vendorCode;

    public float getDistance4Ranking() {
        return distance4Ranking;
    }

    public void setDistance4Ranking(float distance4Ranking) {
        this.distance4Ranking = distance4Ranking;
    }

    public String getBrandCode() {
        return brandCode;
    }

    public void setBrandCode(String brandCode) {
        this.brandCode = brandCode;
    }

    private String brandCode;

    /**
     * Returns a read-only view of the live set: later addBrandIcon calls show through it, and
     * calling add on the view throws UnsupportedOperationException.
     */
    public Set<String> getBrandIcons(){
        return Collections.unmodifiableSet(this.brandIcons);
    }

    /**
     * Skips null and empty strings; adding the same icon twice keeps one entry.
     */
    public void addBrandIcon(String brandIcon) {
        if (null != brandIcon && !brandIcon.isEmpty()) {
            this.brandIcons.add(brandIcon);
        }
    }

    private Set<String> brandIcons = new HashSet<>();

    public Set<String> getVendorCode() {
        return this.vendorCode;
    }

    public void setVendorCode(Set<String> vendorCode) {
        this.vendorCode = vendorCode;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public MatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(MatchType matchType) {
        this.matchType = matchType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String[] parentIds;

    private String parentName;

    private String[] childrenIds;

    public String[] getParentIds() {
        return parentIds;
    }

    public void setParentIds(String[] parentIds) {
        this.parentIds = parentIds;
    }
    /**
     * get POI children IDs.
     * @return children IDs.
     */
    public String[] getChildrenIds() {
        return childrenIds;
    }

    /**
     * Set children IDs.
     * @param chidrenIds children IDs.
     */
    public void setChildrenIds(String[] chidrenIds) {
        this.childrenIds = chidrenIds;
    }

    /**
     * Reads the display location only; use getNavLat for the navigation point.
     */
    public double getLat() {
        return location.getLat();
    }
    public int getIntLat() {
        return location.getIntLat();
    }
    /**
     * Always writes the display latitude. Whether the navigation latitude is also written depends
     * on what navLocation.isValid reports at call time, so a navigation latitude set earlier can
     * be replaced while the navigation point still counts as not valid.
     */
    public void setIntLat(int lat) {
        this.location.setIntLat(lat);
        if (!navLocation.isValid()) {
            this.navLocation.setIntLat(lat);
        }
    }
    public double getLon() {
        return location.getLon();
    }
    public int getIntLon() {
        return location.getIntLon();
    }
    /**
     * Same rule as setIntLat, applied to the longitude.
     */
    public void setIntLon(int lon) {
        this.location.setIntLon(lon);
        if (!navLocation.isValid()) {
            this.navLocation.setIntLon(lon);
        }
    }

    public double getNavLat() {
        return navLocation.getLat();
    }
    public int getNavIntLat() {
        return navLocation.getIntLat();
    }
    /**
     * Parses the string as an integer coordinate and writes only the navigation point. Null or
     * empty input leaves it unchanged, and non-numeric text throws NumberFormatException from
     * Integer.parseInt.
     */
    public void setNavLat(String lat) {
        if (null != lat && !lat.isEmpty()) {
            this.navLocation.setIntLat(Integer.parseInt(lat));
        }
    }
    public double getNavLon() {
        return navLocation.getLon();
    }
    public int getNavIntLon() {
        return navLocation.getIntLon();
    }
    /**
     * Same parsing and skip rules as setNavLat, applied to the longitude.
     */
    public void setNavLon(String lon) {
        if (null != lon && !lon.isEmpty()) {
            this.navLocation.setIntLon(Integer.parseInt(lon));
        }
    }

    /**
     * Prefers the display street when it is non-empty, otherwise falls back to navStreet, which
     * may itself be null.
     */
    public String getStreet() {
        if (disStreet != null && !disStreet.isEmpty()) {
            return disStreet;
        }
        return navStreet;
    }
    public void setDisStreet(String street) {
        disStreet = street;
    }
    public String getDisStreet() {
        return disStreet;
    }
    public String getNavStreet() {
        return navStreet;
    }
    public void setNavStreet(String navStreet) {
        this.navStreet = navStreet;
    }

    public String getBuildUp() {
        return buildUp;
    }
    public void setBuildUp(String buildUp) {
        this.buildUp = buildUp;
    }
    public String getCity() {
        return city;
    }
    public void setCity(String city) {
        this.city = city;
    }
    public String getState() {
        return state;
    }
    public void setState(String state) {
        this.state = state;
    }
    public String getCountry() {
        return country;
    }
    public void setCountry(String country) {
        this.country = country;
    }
    public String getPostalcode() {
        return postalcode;
    }
    public void setPostalcode(String postalcode) {
        this.postalcode = postalcode;
    }
    public int[] getCategoryIds() {
        return categoryIds;
    }
    public void setCategoryIds(int[] categoryIds) {
        this.categoryIds = categoryIds;
    }

    public List<Category> getCategories() {
        return this.categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public Set<String> getServedCities() {
        return this.servedCities;
    }

    public void setServedCities(Set<String> servedCities) {
        this.servedCities = servedCities;
    }

    public PoiImportance[] getImportances() {
        return importances;
    }
    public void setImportances(PoiImportance[] importances) {
        this.importances = importances;
    }
    public Set<Integer> getChainIds() {
        return chainIds;
    }
    public void setChainIds(Set<Integer> chainIds) {
        this.chainIds = chainIds;
    }
    public String[] getPhone() {
        return phone;
    }
    public void setPhone(String[] phone) {
        this.phone = phone;
    }
    public List<EncodedPhone> getEncodedPhone() {
        return encodedPhone;
    }

    public void setEncodedPhone(List<EncodedPhone> encodedPhone) {
        this.encodedPhone = encodedPhone;
    }

    /**
     * Chooses the side by disStreet, not by disDoorNum: with disStreet "Main St" and disDoorNum
     * null, this returns null even when navDoorNum is "12".
     */
    public String getDoorNum() {
        if(disStreet != null && !disStreet.isEmpty() ){
            return disDoorNum;
        } else {
            return navDoorNum;
        }
    }

    public String getDisDoorNum() {
        return disDoorNum;
    }
    public void setDisDoorNum(String doorNum) {
        this.disDoorNum = doorNum;
    }
    public String getNavDoorNum() {
        return navDoorNum;
    }
    public void setNavDoorNum(String doorNum) {
        this.navDoorNum = doorNum;
    }

    public String getAirportCode() {
        return airportCode;
    }
    public void setAirportCode(String airCode) {
        this.airportCode = airCode;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getMatchedName() {
        return matchedName;
    }
    public void setMatchedName(String matchedName) {
        this.matchedName = matchedName;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setDisplayAddress(String displayAddress) {
        this.displayAddress = displayAddress;
    }

    public String getDisplayAddress() {
        return this.displayAddress;
    }

    public MichelinAttributes getMichelinAttributes() {
        return michelinAttributes;
    }

    public void setMichelinAttributes(
            MichelinAttributes michelinAttributes) {
        this.michelinAttributes = michelinAttributes;
    }

    public WCityAttributes getWcityAttributes() {
        return wcityAttributes;
    }

    public void setWcityAttributes(WCityAttributes wcityAttributes) {
        this.wcityAttributes = wcityAttributes;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public Set<String> getVendorId() {
        return vendorId;
    }

    public void setVendorId(Set<String> vendorId) {
        this.vendorId = vendorId;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Review getReview() {
        return review;
    }

    public void setReview(Review review) {
        this.review = review;
    }

    public FacetOpenHours getOpenHours() {
        return openHours;
    }

    public void setOpenHours(FacetOpenHours openHours) {
        this.openHours = openHours;
    }

    public FacetOverview getOverview() {
        return overview;
    }

    public void setOverview(FacetOverview overview) {
        this.overview = overview;
    }

    public FacetRating getRating() {
        return rating;
    }

    public void setRating(FacetRating rating) {
        this.rating = rating;
    }

    public FacetPriceInfo getPriceInfo() {
        return priceInfo;
    }

    public void setPriceInfo(FacetPriceInfo priceInfo) {
        this.priceInfo = priceInfo;
    }

    public FacetPriceLevel getPriceLevel() {
        return priceLevel;
    }

    public void setPriceLevel(FacetPriceLevel priceLevel) {
        this.priceLevel = priceLevel;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    /**
     * The field stays null until set, so the fallback comes from here rather than from the field.
     */
    public Precision getQuantizedRelevance() {
        if (null == quantizedRelevance) {
            return Precision.Exact;
        } else {
            return quantizedRelevance;
        }
    }

    public void setQuantizedRelevance(Precision quantizedRelevance) {
        this.quantizedRelevance = quantizedRelevance;
    }

    /**
     * Walks the tags in array order and returns at the first one that maps to a level, so order
     * decides the result: [CITY, NATIONAL] yields LessImportant. AIRPORT and ParentPOI map to no
     * level and are skipped; a null array, or one with only those tags, yields NotImportant.
     */
    public Importance getQuantizedImportance() {

        if (null != importances) {
            for (PoiImportance i : importances) {
                if (PoiImportance.NATIONAL == i) {
                    return Importance.MostImportant;
                } else if ((PoiImportance.POPULARCATEGORY == i) || (PoiImportance.STATE == i)) {
                    return Importance.Important;
                } else if ((PoiImportance.CITY == i) || (PoiImportance.TOPBRAND == i)) {
                    return Importance.LessImportant;
                }
            }
        }

        return Importance.NotImportant;
    }

    public Facet getFacet() {
        return facet;
    }

    public void setFacet(Facet facet) {
        this.facet = facet;
    }

    public PlaceRelevanceScore getRelevanceScore() {
        return relevanceScore;
    }

    public void setRelevanceScore(PlaceRelevanceScore relevanceScore) {
        this.relevanceScore = relevanceScore;
    }

    public PersonalizationExplanation getPersonalizationExplanation() {
        return personalizationExplanation;
    }

    public void setPersonalizationExplanation(PersonalizationExplanation personalizationExplanation) {
        this.personalizationExplanation = personalizationExplanation;
    }

    public List<Integer> getDominantCategoryList() {
        return dominantCategoryList;
    }

    public void setDominantCategoryList(List<Integer> dominantCategoryList) {
        this.dominantCategoryList = dominantCategoryList;
    }

    /**
     * Two name maps keyed by string; LinkedHashMap keeps keys in insertion order, and the getters
     * return the live maps so callers fill them in place.
     */
    public static class POINameForRank {
        private Map<String,List<String>> officialNames = new LinkedHashMap<>();
        private Map<String,List<String>> otherNames = new LinkedHashMap<>();

        public Map<String,List<String>> getOfficialNames() {
            return officialNames;
        }

        public Map<String,List<String>> getOtherNames() {
            return otherNames;
        }
    }

    public POINameForRank getPoiNameForRank( ) {
        return poiNameForRank;
    }

    public void setPoiNameForRank( POINameForRank poiNameForRank ) {
        this.poiNameForRank = poiNameForRank;
    }

    public String getSelectedLang( ) {
        return selectedLang;
    }

    public void setSelectedLang( String selectedLang ) {
        this.selectedLang = selectedLang;
    }

    public double getBestNameScore( ) {
        return bestNameScore;
    }

    public void setBestNameScore( double bestNameScore ) {
        this.bestNameScore = bestNameScore;
    }

    /**
     * Joins category names with commas and then removes the final comma. A blank name still gets
     * its comma, so names A, blank, B give "A,,B". A null or empty list gives an empty string.
     */
    public String getCategoryLabels() {

        StringBuilder sb = new StringBuilder();
        if (categories != null && categories.size() > 0){
            for (Category category : categories) {
                if (StringUtils.isNotBlank(category.getName())) {
                    sb.append(category.getName());
                }

                sb.append(',');
            }

            // Safe only inside the non-empty branch, where at least one comma has been appended.
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Uses getQuantizedRelevance, getQuantizedImportance, getDoorNum and getCategoryLabels, so the
     * printed values are the derived ones rather than the raw fields.
     */
    @Override
    public String toString() {
        return
                "POI [id=" + id + ", name=" + name
                        + ", parentId=" + Arrays.toString( parentIds )
                        + ", quantizedRelevance=" + getQuantizedRelevance()
                        + ", quantizedImportance=" + getQuantizedImportance()
                        + ", score="+ score
                        + ", relevance scores="+ relevanceScore
                        + ", parentName=" + parentName
                        + ", childrenIds=" + Arrays.toString( childrenIds )
                        + ", lat=" + location.getLat() + ", lon=" + location.getLon() + ", navLat=" + navLocation.getLat() + ", navLon=" + navLocation.getLon()
                        + ", doorNum=" + getDoorNum() + ", navDoorNum=" + navDoorNum
                        + ", street=" + disStreet + ", navStreet=" + navStreet + ", buildUp=" + buildUp
                        + ", city=" + city + ", county=" + county + ", state=" + state + ", country=" + country
                        + ", postalcode=" + postalcode
                        + ", categoryIds=" + Arrays.toString(categoryIds)
                        + ", categoryLabels=" + getCategoryLabels()
                        + ", importances=" + Arrays.toString(importances)
                        + ", chainId=" + chainIds + ", brandIcon="+brandIcons
                        + ", phone=" + Arrays.toString(phone)
                        + ", airportCode=" + airportCode
                        + ", distance2user=" + distance+", distance2anchor="+distance4Ranking
                        + ", matchType=" + matchType
                        + ", score=" + score + "]";
    }

    public String getPvID() {
        return pvID;
    }

    public void setPvID(String pvID) {
        this.pvID = pvID;
    }

    /**
     * The overload without an argument reads the flag; the one taking a boolean writes it.
     */
    public boolean disableBoost() {
        return this.disableBoost;
    }

    public void disableBoost(boolean disableBoost) {
        this.disableBoost = disableBoost;
    }
}
