/*
 * Holds the mutable state that place search commands share while a search runs. This covers the
 * search type, query languages and countries, found documents with their match types, index areas,
 * geo queries and shapes, candidate POIs and groups, personalization data, and plugin results.
 * Most getters return the live collection held in the field, so commands fill those collections in
 * place. A few accessors add rules: query languages fall back to a default, candidates and leaf
 * categories are never null, empty nearby-country input is ignored, and index areas are exposed
 * only as a read-only view. The search-type predicates all answer false until setPlaceSearchType
 * is called with a value.
 */
package com.fenvovel.onboard.search.places;

import com.spatial4j.core.shape.Shape;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.GroupPOI;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.utils.Doc2PoiHelper;
import com.fenvovel.onboard.search.places.commands.PlaceSearchCommand;
import com.fenvovel.onboard.search.places.context.TimeContext;
import com.fenvovel.onboard.search.places.queryunderstanding.PlaceSearchRewroteQuery;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryDetection;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryIdentifier;
import com.fenvovel.search.personalization.data.PersonalizationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;

public class PlaceSearchContext
{
    /**
     * Fallback used by getQueryLangs. Arrays.asList gives a fixed-size list, and this one instance
     * is shared by every context.
     */
    private static Collection<String> DEFAULT_QUERY_LANG = Arrays.asList("ENG");

    private PlaceSearchType placeSearchType;

    private Set<String> expendedQueries = new HashSet<>();

    /**
     * A LinkedHashMap, so iterating the found documents follows the order in which they were put
     * in.
     */
    private Map<Document, MatchType> docMap = new LinkedHashMap<Document, MatchType>();

    private Set<String> docIds = new HashSet<String>();

    /**
     * Concurrent by default, but setAlreadySeenCategories can replace it with any Map
     * implementation.
     */
    private Map<String, Map<Integer, Integer>> alreadySeenCategories = new ConcurrentHashMap<String, Map<Integer, Integer>>();

    private Collection<IndexArea> areas = new ArrayList<>();

    QueryIdentifier queryIdentifier = new QueryIdentifier();

    /**
     * Starts at the shared stopped-radius constant and changes only through setStoppedDistance.
     */
    private double stoppedDistance = PlaceSearchCommand.STOPPED_RADIUS;

    private BoundingBoxSpatial boundingBoxSpatial;

    private TimeContext timeContext;

    private List<Integer> leafCategoryList = new ArrayList<>();

    private Shape geoShape;

    private Collection<String> queryCountryList;

    private Collection<String> queryLangs;

    private Collection<ACCountry> nearByCountries;

    /**
     * An int field, so it is 0 until setCandidateStartIndex is called.
     */
    private int candidateStartIndex;

    private DataSource dataSource;

    private Query smartGeoQuery = null;

    private int smartRecallNumber = -1;

    private Query looseGeoQuery = null;

    private QueryDetection queryDetection = new QueryDetection();

    private Doc2PoiHelper doc2PoiHelper;

    private boolean isInvalidAddressTag = false;

    /**
     * Starts empty, and setCandidates swaps null for a new empty list, so getCandidates never
     * returns null.
     */
    private List<POI> candidates = new ArrayList<POI>();

    /**
     * Unlike candidates, this stays null until setGroups is called, and that setter also accepts
     * null.
     */
    private List<GroupPOI> groups;

    private Set<Integer> expendedCatIds = new HashSet<>();

    private Set<String> chainIds = new HashSet<>();

    private PersonalizationInfo personalizationInfo;

    private PlaceSearchRewroteQuery placeSearchRewroteQuery = new PlaceSearchRewroteQuery();

    /**
     * Keyed by the string given to addPluginSearchCandidate, which overwrites any list already
     * stored under the same key.
     */
    private Map<String, List<POI>> pluginSearchCandidates = new HashMap<>();

    /**
     * Returns the live map, so commands record seen categories by mutating it directly.
     */
    public Map<String, Map<Integer, Integer>> getAlreadySeenCategories()
    {
        return this.alreadySeenCategories;
    }

    public PlaceSearchType getPlaceSearchType()
    {
        return placeSearchType;
    }

    public void setPlaceSearchType(PlaceSearchType placeSearchType)
    {
        this.placeSearchType = placeSearchType;
    }

    public Map<Document, MatchType> getDocMap()
    {
        return docMap;
    }

    public Set<String> getDocIds()
    {
        return docIds;
    }

    public Set<String> getChainIds()
    {
        return chainIds;
    }

    public Set<Integer> getExpendedCatIds()
    {
        return expendedCatIds;
    }

    public Set<String> getExpendedQueries()
    {
        return expendedQueries;
    }

    /**
     * Replaces the set reference outright, so the getter then returns the caller's set and later
     * changes to it show up here.
     */
    public void setExpandedQueries(Set<String> expendedQueries)
    {
        this.expendedQueries = expendedQueries;
    }

    public List<POI> getCandidates()
    {
        return candidates;
    }

    public void setCandidates(List<POI> candidates)
    {
        if (candidates == null)
        {
            this.candidates = new ArrayList<POI>();
        }
        else
        {
            this.candidates = candidates;
        }
    }

    public List<GroupPOI> getGroups()
    {
        return groups;
    }

    public void setGroups(List<GroupPOI> groups)
    {
        this.groups = groups;
    }

    public Collection<String> getQueryCountryList()
    {
        return queryCountryList;
    }

    public void setQueryCountryList(Collection<String> queryCountryList)
    {
        this.queryCountryList = queryCountryList;
    }

    public QueryIdentifier getQueryIdentifier()
    {
        return queryIdentifier;
    }

    public void setQueryIdentifier(QueryIdentifier queryIdentifier)
    {
        this.queryIdentifier = queryIdentifier;
    }

    public Collection<String> getQueryLangs()
    {
        // Returns the stored languages only when they are non-null and non-empty; otherwise it
        // returns the shared default. For example, after setQueryLangs(emptyList) this returns
        // [ENG].
        return queryLangs != null && !queryLangs.isEmpty() ? queryLangs : DEFAULT_QUERY_LANG;
    }

    public void setQueryLangs(Collection<String> queryLangs)
    {
        this.queryLangs = queryLangs;
    }

    public Collection<ACCountry> getNearByCountries()
    {
        return nearByCountries;
    }

    public void setNearByCountries(Collection<ACCountry> countries)
    {
        // Null or empty input leaves the previous value unchanged, and that value is null before
        // the first non-empty call. Otherwise the input is copied into a HashSet, so duplicate
        // countries collapse and later changes to the argument are not seen.
        if (CollectionUtils.isNotEmpty(countries))
        {
            this.nearByCountries = new HashSet<>(countries);
        }
    }

    public double getStoppedDistance()
    {
        return stoppedDistance;
    }

    public void setStoppedDistance(double stoppedDistance)
    {
        this.stoppedDistance = stoppedDistance;
    }

    public BoundingBoxSpatial getBoundingBoxSpatial()
    {
        return boundingBoxSpatial;
    }

    public void setBoundingBoxSpatial(BoundingBoxSpatial boundingBoxSpatial)
    {
        this.boundingBoxSpatial = boundingBoxSpatial;
    }

    public boolean isBoundingBoxSearch()
    {
        // True only when a bounding box is set and at least one of its adjacent or inner geohash
        // lists has elements. A box whose two lists are both null or empty does not count.
        return boundingBoxSpatial != null && (!CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashAdjacentList())
                || !CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashInnerList()));
    }

    public int getCandidateStartIndex()
    {
        return candidateStartIndex;
    }

    public void setCandidateStartIndex(int candidateStartIndex)
    {
        this.candidateStartIndex = candidateStartIndex;
    }

    public TimeContext getTimeContext()
    {
        return timeContext;
    }

    public void setTimeContext(TimeContext timeContext)
    {
        this.timeContext = timeContext;
    }

    public boolean isCategoryLabelSearch()
    {
        return PlaceSearchType.CATEGORY_LABEL == placeSearchType;
    }

    public boolean isCategorySearch()
    {
        // Both category-id and category-label searches count, so whenever isCategoryLabelSearch is
        // true this is true as well.
        return PlaceSearchType.CATEGORY_ID == placeSearchType
                || PlaceSearchType.CATEGORY_LABEL == placeSearchType;
    }

    public boolean isChainIdSearch()
    {
        return PlaceSearchType.CHAIN_ID == placeSearchType;
    }

    public boolean isKeywordSearch()
    {
        return PlaceSearchType.KEYWORD == placeSearchType;
    }

    public PersonalizationInfo getPersonalizationInfo()
    {
        return personalizationInfo;
    }

    public void setPersonalizationInfo(PersonalizationInfo personalizationInfo)
    {
        this.personalizationInfo = personalizationInfo;
    }

    public List<Integer> getLeafCategoryList()
    {
        return leafCategoryList;
    }

    public void setLeafCategoryList(List<Integer> leafCategoryList)
    {
        // Null or empty input is ignored and the earlier list is kept. Since the field starts as
        // an empty list, getLeafCategoryList never returns null.
        if (CollectionUtils.isNotEmpty(leafCategoryList))
        {
            this.leafCategoryList = leafCategoryList;
        }
    }

    public DataSource getDataSource()
    {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    public Query getSmartGeoQuery()
    {
        return smartGeoQuery;
    }

    public void setSmartGeoQuery(Query smartGeoQuery)
    {
        this.smartGeoQuery = smartGeoQuery;
    }

    public int getSmartRecallNumber()
    {
        return smartRecallNumber;
    }

    public void setSmartRecallNumber(int smartRecallNumber)
    {
        this.smartRecallNumber = smartRecallNumber;
    }

    public Query getLooseGeoQuery()
    {
        return looseGeoQuery;
    }

    public void setLooseGeoQuery(Query looseGeoQuery)
    {
        this.looseGeoQuery = looseGeoQuery;
    }

    public QueryDetection getQueryDetection()
    {
        return queryDetection;
    }

    public void setQueryDetection(QueryDetection queryDetection)
    {
        this.queryDetection = queryDetection;
    }

    public Doc2PoiHelper getDoc2PoiHelper()
    {
        return doc2PoiHelper;
    }

    public void setDoc2PoiHelper(Doc2PoiHelper doc2PoiHelper)
    {
        this.doc2PoiHelper = doc2PoiHelper;
    }

    public boolean isInvalidAddressTag()
    {
        return isInvalidAddressTag;
    }

    public void setInvalidAddressTag(boolean isInvalidAddressTag)
    {
        this.isInvalidAddressTag = isInvalidAddressTag;
    }

    public Shape getGeoShape()
    {
        return geoShape;
    }

    public void setGeoShape(Shape geoShape)
    {
        this.geoShape = geoShape;
    }

    public PlaceSearchRewroteQuery getPlaceSearchRewroteQuery()
    {
        return placeSearchRewroteQuery;
    }

    public void addPluginSearchCandidate(String key, List<POI> candidates)
    {
        pluginSearchCandidates.put(key, candidates);
    }

    public Map<String, List<POI>> getPluginSearchCandidates()
    {
        return pluginSearchCandidates;
    }

    public void updateIndexAreas(Collection<IndexArea> indexAreas)
    {
        // Clearing first makes this a replace, so passing null or an empty collection leaves no
        // areas at all.
        areas.clear();
        if (!CollectionUtils.isEmpty(indexAreas))
        {
            areas.addAll(indexAreas);
        }
    }

    public void addIndexAreas(Collection<IndexArea> indexAreas)
    {
        // Appends without a duplicate check, since areas is an ArrayList. Null or empty input does
        // nothing.
        if (indexAreas != null && !indexAreas.isEmpty())
        {
            areas.addAll(indexAreas);
        }
    }

    public Collection<IndexArea> getIndexAreas()
    {
        // A read-only view over the live list: callers see later updates, but changes must go
        // through updateIndexAreas or addIndexAreas.
        return Collections.unmodifiableCollection(areas);
    }

    public enum DataSource
    {
        CLOUD, EMBEDDED
    }

    public enum PlaceSearchType
    {
        KEYWORD, CATEGORY_ID, CHAIN_ID, CATEGORY_LABEL
    }


    /**
     * Keyed by integer in a HashMap, so unlike docMap its iteration follows no insertion order.
     */
    private Map<Integer, MatchType> docIdMap = new HashMap<>();

    /**
     * Replaces the map reference, so getAlreadySeenCategories then returns the caller's map, which
     * need not be concurrent.
     */
    public void setAlreadySeenCategories(Map<String, Map<Integer, Integer>> alreadySeenCategories) {
        this.alreadySeenCategories = alreadySeenCategories;
    }

    /**
     * Returns the live map of found document numbers. There is no setter, so callers fill it in
     * place.
     */
    public Map<Integer, MatchType> getDocIdMap() {
        return docIdMap;
    }
}
