/*
 * Holds what is known about one place as it moves through search and ranking. That covers
 * identifiers, names, display and navigation coordinates and addresses, coordinates from other
 * geocoding sources, categories, contact lists, vendor facets and several scores. Most members are
 * plain getters and setters over mutable fields. A few derived reads choose between display and
 * navigation data, fill in defaults for missing values, or map the importance array to a tier.
 * GeoPoint fields start as fresh objects that the int setters change in place. Apart from brand
 * icons, lists, sets and arrays are stored and returned as given, so callers share them with this
 * object.
 */
package com.fenvovel.onboard.commons.datatypes;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.entity.service.model.common.vendor.MichelinAttributes;
import com.fenvovel.entity.service.model.common.vendor.WCityAttributes;
import com.fenvovel.entity.service.model.v4.Facet;
import com.fenvovel.entity.service.model.v4.FacetOpenHours;
import com.fenvovel.entity.service.model.v4.FacetOverview;
import com.fenvovel.entity.service.model.v4.FacetPriceInfo;
import com.fenvovel.entity.service.model.v4.FacetPriceLevel;
import com.fenvovel.entity.service.model.v4.FacetRating;
import com.fenvovel.entity.service.model.v4.MapLink;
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

    /**
     * Shared zero-length array that getCategoryIds returns when no ids were set, so callers can
     * loop without a null check; with length zero there is nothing a caller could overwrite.
     */
    private static int[] EMPTY_CAT = new int[0];
    /**
     * Global unique id, like pvid.
     */
    private String id;
    /**
     * Starts null, like the other collection fields without an initializer, until its setter runs.
     */
    private Set<String> vendorId;
    private String name;
    private String matchedName;

    /**
     * Created empty so getPoiNameForRank has an object to return before setPoiNameForRank is ever
     * called.
     */
    private POINameForRank poiNameForRank = new POINameForRank();
    private String selectedLang = null;
    /**
     * Starts at -1 and keeps that value until setBestNameScore stores another.
     */
    private double bestNameScore = -1d;

    // display address vs navigation address
    private GeoPoint disLocation = new GeoPoint();
    /**
     * Both points start as new GeoPoint objects, so the coordinate getters can read them before
     * any setter runs; setIntLat and setIntLon write into these same objects rather than replacing
     * them.
     */
    private GeoPoint navLocation = new GeoPoint();

    // display address vs navigation address
    private String disDoorNum;
    private String navDoorNum;

    // display address vs navigation address
    private String disStreet;
    private String navStreet;

    private String city;
    private String state;
    private String county;
    private String country;
    private String buildUp;
    private String postalcode;
    /**
     * May stay null; getCategoryIds hides that from callers by returning EMPTY_CAT.
     */
    private int[] categoryIds;
    private List<com.fenvovel.entity.service.model.common.Category> categories;
    /**
     * getQuantizedImportance reads this in array order, so the order of entries can change the
     * tier it reports.
     */
    private PoiImportance[] importances;
    /**
     * Starts as an empty set, but setChainIds can replace it with any set, including null.
     */
    private Set<String> chainIds = new HashSet<>();
    private String[] phone;
    private List<EncodedPhone> encodedPhone;

    private String airportCode;
    private Set<String> servedCities;
    private float distance;
    /**
     * toString prints this value as distance2anchor and the distance field as distance2user.
     */
    private float distance4Ranking;

    private String displayAddress;
    private List<String> addressLines;

    private Document document;

    private MichelinAttributes michelinAttributes;

    private WCityAttributes wcityAttributes;

    private Review review;
    private FacetOpenHours openHours;
    private FacetOverview overview;
    private FacetPriceLevel priceLevel;
    private FacetRating rating;
    private FacetPriceInfo priceInfo;


    private List<String> websites;
    private List<String> emails;

    /**
     * toString joins this list with commas; getPvID reads only its first element.
     */
    private List<String> pvIDs;
    private Set<String> alternativePVIDs;


    private int priority;

    /**
     * Created up front so getRelevanceScore has an object to return before any setter runs.
     */
    private PlaceRelevanceScore relevanceScore = new PlaceRelevanceScore();
    private Facet facet;
    /**
     * Left null until set; getQuantizedRelevance then reports Precision.Exact in its place.
     */
    private Precision quantizedRelevance;
    private PersonalizationExplanation personalizationExplanation;
    private List<Integer> dominantCategoryList;

    private boolean disableBoost;

    /**
     * existenceScore and placeRank start at -1 until their setters run; toString prints them
     * either way.
     */
    private double existenceScore = -1d;
    private int placeRank = -1;

    private MatchType matchType;
    private double score;

    private Set<String> vendorCode;
    private String brandCode;
    private String[] parentIds;
    private String parentName;

    /**
     * Reachable only through addBrandIcon, clearBrandIcons and a read-only view, so null or empty
     * icons never get in.
     */
    private Set<String> brandIcons = new HashSet<>();

    private String[] childrenIds;

    // google geocoding fields
    private GeoPoint googleDisLocation = new GeoPoint();
    /**
     * The Google and DMTI points start as empty GeoPoint objects like the display and navigation
     * pair, and each is filled by its own int setters.
     */
    private GeoPoint googleNavLocation = new GeoPoint();
    private GoogleGeocodingLocationType googleLocationType;

    private MapLink mapLink;
    private Set<String> vendorCategories;

    private GeoPoint dmtiNavLocation = new GeoPoint();
    private GeoPoint dmtiDisLocation = new GeoPoint();

    public float getDistance4Ranking() {
        return distance4Ranking;
    }

    public void setDistance4Ranking(float distance4Ranking) {
        this.distance4Ranking = distance4Ranking;
    }

    public Set<String> getVendorCategories() {
        return vendorCategories;
    }

    public void setVendorCategories(Set<String> vendorCategories) {
        this.vendorCategories = vendorCategories;
    }

    public String getBrandCode() {
        return brandCode;
    }

    public void setBrandCode(String brandCode) {
        this.brandCode = brandCode;
    }

    /**
     * Returns a read-only view backed by the live set, so later addBrandIcon or clearBrandIcons
     * calls show through it, while callers cannot add entries directly.
     */
    public Set<String> getBrandIcons() {
        return Collections.unmodifiableSet(brandIcons);
    }

    public void clearBrandIcons() {
        brandIcons.clear();
    }

    /**
     * Skips null and empty strings; the set drops duplicates, so adding the same icon twice leaves
     * one entry.
     */
    public void addBrandIcon(String ico) {
        if (ico != null && !ico.isEmpty()) {
            brandIcons.add(ico);
        }
    }

    public Set<String> getVendorCode() {
        return vendorCode;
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

    public String[] getParentIds() {
        return parentIds;
    }

    public void setParentIds(String[] parentIds) {
        this.parentIds = parentIds;
    }

    public String[] getChildrenIds() {
        return childrenIds;
    }

    public void setChildrenIds(String[] childrenIds) {
        this.childrenIds = childrenIds;
    }

    public double getLat() {
        return disLocation.getLat();
    }

    public int getIntLat() {
        return disLocation.getIntLat();
    }

    /**
     * Writes the latitude into the display point and, while the navigation point is not valid,
     * into that point too. A place given only display coordinates therefore still has navigation
     * coordinates. Once GeoPoint.isValid reports the navigation point valid, it is left alone.
     */
    public void setIntLat(int intLat) {
        this.disLocation.setIntLat(intLat);

        if (!navLocation.isValid()) {
            navLocation.setIntLat(intLat);
        }
    }

    public double getLon() {
        return disLocation.getLon();
    }

    public int getIntLon() {
        return disLocation.getIntLon();
    }

    /**
     * Same mirroring as setIntLat for the longitude; a later setNavLat or setNavLon call
     * overwrites the mirrored value, so navigation data set afterwards wins.
     */
    public void setIntLon(int intLon) {
        this.disLocation.setIntLon(intLon);

        if (!navLocation.isValid()) {
            navLocation.setIntLon(intLon);
        }
    }

    public GeoPoint getDisLocation() {
        return disLocation;
    }

    /**
     * Stores the given object itself, so later setIntLat or setIntLon calls change that instance.
     */
    public void setDisLocation(GeoPoint disLocation) {
        this.disLocation = disLocation;
    }

    public GeoPoint getNavLocation() {
        return navLocation;
    }

    public void setNavLocation(GeoPoint navLocation) {
        this.navLocation = navLocation;
    }

    public double getNavLat() {
        return navLocation.getLat();
    }

    public int getNavIntLat() {
        return navLocation.getIntLat();
    }

    /**
     * Takes the integer form of the latitude as text. Null or empty text leaves the point
     * unchanged, and text that Integer.parseInt rejects throws NumberFormatException.
     */
    public void setNavLat(String navLat) {
        if (navLat != null && !navLat.isEmpty()) {
            this.navLocation.setIntLat(Integer.parseInt(navLat));
        }
    }

    public double getNavLon() {
        return navLocation.getLon();
    }

    public int getNavIntLon() {
        return navLocation.getIntLon();
    }

    /**
     * Same parsing and empty-text handling as setNavLat.
     */
    public void setNavLon(String navLon) {
        if (navLon != null && !navLon.isEmpty()) {
            this.navLocation.setIntLon(Integer.parseInt(navLon));
        }
    }

    //google
    public double getGoogleDisLat() {
        return googleDisLocation.getLat();
    }

    public int getGoogleDisIntLat() {
        return googleDisLocation.getIntLat();
    }

    /**
     * Writes the latitude into the Google display point only; unlike setIntLat it does not seed
     * any other point.
     */
    public void setGoogleDisIntLat(int intLat) {
        this.googleDisLocation.setIntLat(intLat);

        if (!googleDisLocation.isValid()) {
            googleDisLocation.setIntLat(intLat);
        }
    }

    public double getGoogleDisLon() {
        return googleDisLocation.getLon();
    }

    public int getGoogleDisIntLon() {
        return googleDisLocation.getIntLon();
    }

    public void setGoogleDisIntLon(int intLon) {
        this.googleDisLocation.setIntLon(intLon);

        if (!googleDisLocation.isValid()) {
            googleDisLocation.setIntLon(intLon);
        }
    }

    public GeoPoint getGoogleDisLocation() {
        return googleDisLocation;
    }

    public void setGoogleDisLocation(GeoPoint googleDisLocation) {
        this.googleDisLocation = googleDisLocation;
    }

    public double getGoogleNavLat() {
        return googleNavLocation.getLat();
    }

    public int getGoogleNavIntLat() {
        return googleNavLocation.getIntLat();
    }

    /**
     * Touches only the Google navigation point; the display and navigation fields stay as they
     * are.
     */
    public void setGoogleNavIntLat(int intLat) {
        this.googleNavLocation.setIntLat(intLat);

        if (!googleNavLocation.isValid()) {
            googleNavLocation.setIntLat(intLat);
        }
    }

    public double getGoogleNavLon() {
        return googleNavLocation.getLon();
    }

    public int getGoogleNavIntLon() {
        return googleNavLocation.getIntLon();
    }

    public void setGoogleNavIntLon(int intLon) {
        this.googleNavLocation.setIntLon(intLon);

        if (!googleNavLocation.isValid()) {
            googleNavLocation.setIntLon(intLon);
        }
    }

    public GeoPoint getGoogleNavLocation() {
        return googleNavLocation;
    }

    public void setGoogleNavLocation(GeoPoint googleNavLocation) {
        this.googleNavLocation = googleNavLocation;
    }

    public GoogleGeocodingLocationType getGoogleLocationType() {
        return googleLocationType;
    }

    public void setGoogleLocationType(GoogleGeocodingLocationType googleLocationType) {
        this.googleLocationType = googleLocationType;
    }

    // end google

    public GeoPoint getDmtiDisLocation() {
        return dmtiDisLocation;
    }

    public void setDmtiDisLocation(GeoPoint dmtiDisLocation) {
        this.dmtiDisLocation = dmtiDisLocation;
    }

    /**
     * Like the Google setters, this touches only the DMTI display point.
     */
    public void setDmtiDisIntLat(int intLat) {
        this.dmtiDisLocation.setIntLat(intLat);

        if (!dmtiDisLocation.isValid()) {
            dmtiDisLocation.setIntLat(intLat);
        }
    }

    public double getDmtiDisLat() {
        return dmtiDisLocation.getLat();
    }

    public int getDmtiDisIntLat() {
        return dmtiDisLocation.getIntLat();
    }

    public void setDmtiDisIntLon(int intLon) {
        this.dmtiDisLocation.setIntLon(intLon);

        if (!dmtiDisLocation.isValid()) {
            dmtiDisLocation.setIntLon(intLon);
        }
    }

    public double getDmtiDisLon() {
        return dmtiDisLocation.getLon();
    }

    public int getDmtiDisIntLon() {
        return dmtiDisLocation.getIntLon();
    }


    public GeoPoint getDmtiNavLocation() {
        return dmtiNavLocation;
    }

    public void setDmtiNavLocation(GeoPoint dmtiNavLocation) {
        this.dmtiNavLocation = dmtiNavLocation;
    }

    /**
     * Touches only the DMTI navigation point.
     */
    public void setDmtiNavIntLat(int intLat) {
        this.dmtiNavLocation.setIntLat(intLat);

        if (!dmtiNavLocation.isValid()) {
            dmtiNavLocation.setIntLat(intLat);
        }
    }

    public double getDmtiNavLat() {
        return dmtiNavLocation.getLat();
    }

    public int getDmtiNavIntLat() {
        return dmtiNavLocation.getIntLat();
    }

    public void setDmtiNavIntLon(int intLon) {
        this.dmtiNavLocation.setIntLon(intLon);

        if (!dmtiNavLocation.isValid()) {
            dmtiNavLocation.setIntLon(intLon);
        }
    }

    public double getDmtiNavLon() {
        return dmtiNavLocation.getLon();
    }

    public int getDmtiNavIntLon() {
        return dmtiNavLocation.getIntLon();
    }

    /**
     * Prefers the display street and falls back to the navigation street only when the display one
     * is null or empty; for example, disStreet "" and navStreet "Main St" give "Main St".
     */
    public String getStreet() {
        if (disStreet != null && !disStreet.isEmpty())
            return disStreet;

        return navStreet;
    }

    public void setDisStreet(String disStreet) {
        this.disStreet = disStreet;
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

    /**
     * Never returns null: when no ids are set it returns the shared EMPTY_CAT array.
     */
    public int[] getCategoryIds() {
        if (categoryIds != null) {
            return categoryIds;
        }
        return EMPTY_CAT;
    }

    public void setCategoryIds(int[] categoryIds) {
        this.categoryIds = categoryIds;
    }

    public List<com.fenvovel.entity.service.model.common.Category> getCategories() {
        return categories;
    }

    public void setCategories(List<com.fenvovel.entity.service.model.common.Category> categories) {
        this.categories = categories;
    }

    public Set<String> getServedCities() {
        return servedCities;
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

    public Set<String> getChainIds() {
        return chainIds;
    }

    public void setChainIds(Set<String> chainIds) {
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
     * Picks the door number that goes with the street getStreet returns: the display number when
     * disStreet is non-empty, otherwise the navigation number. When Region.is reports KR, the
     * display number is used even with an empty display street. Example: disStreet null,
     * navDoorNum "12", another region gives "12". The display number is returned as is, even when
     * it is null.
     */
    public String getDoorNum() {
        if ((disStreet != null && !disStreet.isEmpty()) || Region.is(Region.KR))
            return disDoorNum;
        return navDoorNum;
    }

    public String getDisDoorNum() {
        return disDoorNum;
    }

    public void setDisDoorNum(String disDoorNum) {
        this.disDoorNum = disDoorNum;
    }

    public String getNavDoorNum() {
        return navDoorNum;
    }

    public void setNavDoorNum(String navDoorNum) {
        this.navDoorNum = navDoorNum;
    }

    public String getAirportCode() {
        return airportCode;
    }

    public void setAirportCode(String airportCode) {
        this.airportCode = airportCode;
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
        return displayAddress;
    }

    public List<String> getAddressLines() {
        return addressLines;
    }

    public void setAddressLines(List<String> addressLines) {
        this.addressLines = addressLines;
    }

    public MichelinAttributes getMichelinAttributes() {
        return michelinAttributes;
    }

    public void setMichelinAttributes(MichelinAttributes michelinAttributes) {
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

    /**
     * Returns the first website, or null when the list is null or empty.
     */
    @Deprecated
    public String getWebsite() {
        if (websites != null && websites.size() > 0) {
            return websites.get(0);
        }
        return null;
    }


    public List<String> getWebsites() {
        return websites;
    }

    public void setWebsites(List<String> websites) {
        this.websites = websites;
    }

    /**
     * Returns the first email, or null when the list is null or empty.
     */
    @Deprecated
    public String getEmail() {
        if (emails != null && emails.size() > 0) {
            return emails.get(0);
        }
        return null;
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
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
     * A null stored value reads as Precision.Exact, so callers and toString never get null here.
     */
    public Precision getQuantizedRelevance() {
        return quantizedRelevance == null ? Precision.Exact : quantizedRelevance;
    }

    public void setQuantizedRelevance(Precision quantizedRelevance) {
        this.quantizedRelevance = quantizedRelevance;
    }

    /**
     * Walks importances in order and returns at the first entry that maps to a tier: NATIONAL
     * gives MostImportant, POPULARCATEGORY or STATE give Important, and CITY or TOPBRAND give
     * LessImportant. Other entries are skipped. So [CITY, NATIONAL] yields LessImportant, not
     * MostImportant. A null array, or one with no mapped entry, gives NotImportant.
     */
    public Importance getQuantizedImportance() {
        if (importances != null) {
            for (PoiImportance impor : importances) {
                if (PoiImportance.NATIONAL == impor) {
                    return Importance.MostImportant;
                } else if (PoiImportance.POPULARCATEGORY == impor || PoiImportance.STATE == impor) {
                    return Importance.Important;
                } else if (PoiImportance.CITY == impor || PoiImportance.TOPBRAND == impor) {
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

    public POINameForRank getPoiNameForRank() {
        return poiNameForRank;
    }

    public void setPoiNameForRank(POINameForRank poiNameForRank) {
        this.poiNameForRank = poiNameForRank;
    }

    public String getSelectedLang() {
        return selectedLang;
    }

    public void setSelectedLang(String selectedLang) {
        this.selectedLang = selectedLang;
    }

    public double getBestNameScore() {
        return bestNameScore;
    }

    public void setBestNameScore(double bestNameScore) {
        this.bestNameScore = bestNameScore;
    }

    public MapLink getMapLink() {
        return mapLink;
    }

    public void setMapLink(MapLink mapLink) {
        this.mapLink = mapLink;
    }

    /**
     * @return the comma-separated category names, built from the current categories.
     */
    public String getCategoryLabels() {
        StringBuilder sb = new StringBuilder();
        // A comma follows every category, even one with a blank name, and the last comma is
        // removed after the loop. So names Cafe, blank and Bar give "Cafe,,Bar". A null or empty
        // list skips both the loop and the removal and yields "".
        if (categories != null && categories.size() > 0) {
            for (com.fenvovel.entity.service.model.common.Category cat : categories) {
                if (StringUtils.isNotBlank(cat.getName())) {
                    sb.append(cat.getName());
                }
                sb.append(',');
            }
            // Cannot underflow: a non-empty list appended at least one comma.
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Builds a one-line debug summary using the derived getters for relevance, importance, door
     * number and category labels, so the output shows defaulted values and depends on the Region
     * check. A null pvIDs list joins to null and prints as "null".
     */
    @Override
    public String toString() {
        return "POI [id=" + id + ", pvId=[" + StringUtils.join(pvIDs, ',')
                + "], name=" + name + ", matchedname=" + matchedName + ", addressline=" + addressLines
                + ", parentId=" + Arrays.toString(parentIds)
                + ", quantizedRelevance=" + getQuantizedRelevance() + ", quantizedImportance="
                + getQuantizedImportance() + ", score=" + score + ", relevance scores=" + relevanceScore
                + ", parentName=" + parentName + ", childrenIds=" + Arrays.toString(childrenIds)
                + ", lat=" + disLocation.getLat() + ", lon=" + disLocation.getLon()
                + ", navLat=" + navLocation.getLat() + ", navLon=" + navLocation.getLon()
                + ", doorNum=" + getDoorNum() + ", navDoorNum=" + navDoorNum
                + ", street=" + disStreet + ", navStreet=" + navStreet
                + ", buildUp=" + buildUp
                + ", city=" + city + ", county=" + county + ", state=" + state + ", country=" + country + ", postalcode=" + postalcode
                + ", categoryIds=" + Arrays.toString(categoryIds) + ", categoryLabels=" + getCategoryLabels() + ", importances=" + Arrays.toString(importances) + ", chainId=" + chainIds
                + ", brandIcon=" + brandIcons + ", phone=" + Arrays.toString(phone) + ", airportCode=" + airportCode
                + ", vendorId=" + vendorId + ", map_link=" + mapLink
                + ", distance2user=" + distance
                + ", distance2anchor=" + distance4Ranking
                + ", matchType=" + matchType + ", score=" + score + ", existence=" + existenceScore + ", placeRank=" + placeRank + "]";
    }

    /**
     * Two name maps kept in insertion order. There are no setters, so callers fill them through
     * the live maps the getters return.
     */
    public static class POINameForRank {
        private Map<String, List<String>> officialNames = new LinkedHashMap<>();
        private Map<String, List<String>> otherNames = new LinkedHashMap<>();

        public Map<String, List<String>> getOfficialNames() {
            return officialNames;
        }

        public Map<String, List<String>> getOtherNames() {
            return otherNames;
        }
    }

    /**
     * Returns the first entry of pvIDs, or null when the list is null or empty.
     */
    @Deprecated
    public String getPvID() {
        if (pvIDs != null && pvIDs.size() > 0) {
            return pvIDs.get(0);
        }
        return null;
    }

    public List<String> getPvIDs() {
        return pvIDs;
    }

    public void setPvIDs(List<String> pvIDs) {
        this.pvIDs = pvIDs;
    }

    /**
     * The getter and setter share this name; passing a boolean selects the setter.
     */
    public boolean disableBoost() {
        return disableBoost;
    }

    public void disableBoost(boolean disableBoost) {
        this.disableBoost = disableBoost;
    }
    
    public Set<String> getAlternativePVIDs() {
        return alternativePVIDs;
    }

    public void setAlternativePVIDs(Set<String> alternativePVIDs) {
        this.alternativePVIDs = alternativePVIDs;
    }
    public double getExistenceScore() {
        return existenceScore;
    }

    public void setExistenceScore(double existenceScore) {
        this.existenceScore = existenceScore;
    }

    public int getPlaceRank() {
        return placeRank;
    }

    public void setPlaceRank(int rank) {
        this.placeRank = rank;
    }

}
