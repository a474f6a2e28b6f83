/*
 * Holds the mutable per-request state that place search commands share: the chosen search type,
 * query languages and countries, geo queries, shape and bounding box, candidate POIs and groups,
 * and personalization data. PlaceSearchCommandFactory and PlaceInfoCommandFactory both use it as
 * the context type of their commands. Most members are plain accessors. The ones that compute
 * something are the language fallback, the near-by country copy, and the search-type and
 * bounding-box predicates.
 */
package com.fenvovel.onboard.search.places;

import com.spatial4j.core.shape.Shape;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.GroupPOI;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.utils.Doc2PoiHelper;
import com.fenvovel.onboard.search.places.context.TimeContext;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryDetection;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryIdentifier;
import com.fenvovel.search.personalization.data.PersonalizationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.Query;

public class PlaceSearchContext {

    /**
     * Shared by every instance and built with Arrays.asList, so it is fixed-size. Adding to or
     * removing from the collection that getQueryLangs hands back in the fallback case throws
     * UnsupportedOperationException.
     */
    private static Collection<String> DEFAULT_QUERY_LANG = Arrays.asList("ENG");

    /**
     * One value is stored per context, and isCategorySearch, isChainIdSearch and isKeywordSearch
     * all read it. While it is still null, all three return false.
     */
    public enum PlaceSearchType {
        KEYWORD,
        CATEGORY_ID,
        CHAIN_ID,
        CATEGORY_LABEL
    }

    private PlaceSearchType placeSearchType;

    private Set<String> expendedQueries = new HashSet<>();

    /**
     * Like chainIds and expendedCatIds, this map has a getter and no setter, so callers fill it in
     * place rather than replacing it.
     */
    private Map<Integer, MatchType> docIdMap = new HashMap<>();

    /**
     * Null until setAlreadySeenCategories is called, unlike the maps and sets above, which start
     * empty.
     */
    private Map<String, Map<Integer, Integer>> alreadySeenCategories = null;

    // get query type
    QueryIdentifier queryIdentifier = new QueryIdentifier();

    // bounding box
    private double stoppedDistance = 80.0;

    /**
     * isBoundingBoxSearch derives from this value. While it is null, that predicate is false.
     */
    private BoundingBoxSpatial boundingBoxSpatial;

    private TimeContext timeContext;

    private List<Integer> leafCategoryList = null;

    // query lang
    private Collection<String> queryCountryList;
    private Collection<String> queryLangs;
    // near by countries
    private Collection<ACCountry> nearByCountries;

    private int candidateStartIndex;

    /**
     * Null until setDataSource is called.
     */
    private DataSource dataSource;

    private Query smartGeoQuery = null;
    /**
     * Starts at -1 rather than 0, while the two geo queries on either side start null.
     */
    private int smartRecallNumber = -1;
    private Query looseGeoQuery = null;
    private QueryDetection queryDetection = new QueryDetection();
    private Doc2PoiHelper doc2PoiHelper;
    private boolean isInvalidAddressTag = false;
    /**
     * candidates starts as an empty list but groups starts null, so a caller of getGroups must
     * allow for null.
     */
    private List<POI> candidates = new ArrayList<>();
    private List<GroupPOI> groups;
    private Set<Integer> expendedCatIds = new HashSet<>();
    private Set<Integer> chainIds = new HashSet<>();

    private Shape geoShape;

    private PersonalizationInfo personalizationInfo; // personalization model

    public Map<String, Map<Integer, Integer>> getAlreadySeenCategories() {
        return alreadySeenCategories;
    }

    public void setAlreadySeenCategories(Map<String, Map<Integer, Integer>> alreadySeenCategories) {
        this.alreadySeenCategories = alreadySeenCategories;
    }

    public PlaceSearchType getPlaceSearchType() {
        return placeSearchType;
    }

    public void setPlaceSearchType(PlaceSearchType placeSearchType) {
        this.placeSearchType = placeSearchType;
    }

    public Map<Integer, MatchType> getDocIdMap() {
        return docIdMap;
    }

    public Set<Integer> getChainIds() {
        return chainIds;
    }

    public Set<Integer> getExpendedCatIds() {
        return expendedCatIds;
    }

    public Set<String> getExpendedQueries() {
        return expendedQueries;
    }

    public void setExpandedQueries(Set<String> expendedQueries) {
        this.expendedQueries = expendedQueries;
    }

    public List<POI> getCandidates() {
        return candidates;
    }

    public void setCandidates(List<POI> candidates) {
        this.candidates = candidates;
    }

    public List<GroupPOI> getGroups() {
        return groups;
    }

    public void setGroups(List<GroupPOI> groups) {
        this.groups = groups;
    }

    public Collection<String> getQueryCountryList() {
        return queryCountryList;
    }

    public void setQueryCountryList(Collection<String> queryCountryList) {
        this.queryCountryList = queryCountryList;
    }

    public QueryIdentifier getQueryIdentifier() {
        return queryIdentifier;
    }

    public void setQueryIdentifier(QueryIdentifier queryIdentifier) {
        this.queryIdentifier = queryIdentifier;
    }

    /**
     * Falls back to DEFAULT_QUERY_LANG when queryLangs is null or empty. After setQueryLangs with
     * an empty list, the result is the one-element ENG list, never the empty collection.
     */
    public Collection<String> getQueryLangs() {
        return (queryLangs != null && !queryLangs.isEmpty()) ? queryLangs : DEFAULT_QUERY_LANG;
    }

    public void setQueryLangs(Collection<String> queryLangs) {
        this.queryLangs = queryLangs;
    }

    public Collection<ACCountry> getNearByCountries() {
        return nearByCountries;
    }

    /**
     * Null or empty input is ignored and leaves the previous value in place, which is null if the
     * setter was never called with entries. Otherwise the input is copied into a new HashSet,
     * dropping equal entries and any order, so [A, A, B] becomes {A, B}. Later changes to the
     * caller's collection are not seen here.
     */
    public void setNearByCountries(Collection<ACCountry> nearByCountries) {
        if (CollectionUtils.isNotEmpty(nearByCountries)) {
            // dedup input
            this.nearByCountries = new HashSet<>(nearByCountries);
        }
    }

    public double getStoppedDistance() {
        return stoppedDistance;
    }

    public void setStoppedDistance(double stoppedDistance) {
        this.stoppedDistance = stoppedDistance;
    }

    public BoundingBoxSpatial getBoundingBoxSpatial() {
        return boundingBoxSpatial;
    }

    public void setBoundingBoxSpatial(BoundingBoxSpatial boundingBoxSpatial) {
        this.boundingBoxSpatial = boundingBoxSpatial;
    }

    /**
     * The null check guards both list reads. The result is true when either geohash list has an
     * entry: an empty adjacent list with one inner geohash still gives true, while both lists null
     * or empty gives false.
     */
    public boolean isBoundingBoxSearch() {
        return (boundingBoxSpatial != null) && (!CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashAdjacentList())
                || !CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashInnerList()));
    }

    public int getCandidateStartIndex() {
        return candidateStartIndex;
    }

    public void setCandidateStartIndex(int candidateStartIndex) {
        this.candidateStartIndex = candidateStartIndex;
    }

    public TimeContext getTimeContext() {
        return timeContext;
    }

    public void setTimeContext(TimeContext timeContext) {
        this.timeContext = timeContext;
    }

    /**
     * Both category types count, so CATEGORY_ID and CATEGORY_LABEL each give true. The ==
     * comparisons cannot throw when the type is null; they simply give false.
     */
    public boolean isCategorySearch() {
        return (PlaceSearchType.CATEGORY_ID == placeSearchType || PlaceSearchType.CATEGORY_LABEL == placeSearchType);
    }

    public boolean isChainIdSearch() {
        return (PlaceSearchType.CHAIN_ID == placeSearchType);
    }

    public boolean isKeywordSearch() {
        return (PlaceSearchType.KEYWORD == placeSearchType);
    }


    public PersonalizationInfo getPersonalizationInfo() {
        return personalizationInfo;
    }

    public void setPersonalizationInfo(PersonalizationInfo personalizationInfo) {
        this.personalizationInfo = personalizationInfo;
    }

    public List<Integer> getLeafCategoryList() {
        return leafCategoryList;
    }

    public void setLeafCategoryList(List<Integer> leafCategoryList) {
        this.leafCategoryList = leafCategoryList;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public Query getSmartGeoQuery() {
        return smartGeoQuery;
    }

    public void setSmartGeoQuery(Query smartGeoQuery) {
        this.smartGeoQuery = smartGeoQuery;
    }

    public int getSmartRecallNumber() {
        return smartRecallNumber;
    }

    public void setSmartRecallNumber(int smartRecallNumber) {
        this.smartRecallNumber = smartRecallNumber;
    }

    public Query getLooseGeoQuery() {
        return looseGeoQuery;
    }

    public void setLooseGeoQuery(Query looseGeoQuery) {
        this.looseGeoQuery = looseGeoQuery;
    }

    public QueryDetection getQueryDetection() {
        return queryDetection;
    }

    public void setQueryDetection(QueryDetection queryDetection) {
        this.queryDetection = queryDetection;
    }

    public Doc2PoiHelper getDoc2PoiHelper() {
        return doc2PoiHelper;
    }

    public void setDoc2PoiHelper(Doc2PoiHelper doc2PoiHelper) {
        this.doc2PoiHelper = doc2PoiHelper;
    }

    public boolean isInvalidAddressTag() {
        return isInvalidAddressTag;
    }

    public void setInvalidAddressTag(boolean isInvalidAddressTag) {
        this.isInvalidAddressTag = isInvalidAddressTag;
    }

    public Shape getGeoShape() {
        return geoShape;
    }

    public void setGeoShape(Shape geoShape) {
        this.geoShape = geoShape;
    }

    /**
     * Two sources. The context's dataSource holds neither until it is set.
     */
    public enum DataSource {
        CLOUD,
        EMBEDDED
    }

}
