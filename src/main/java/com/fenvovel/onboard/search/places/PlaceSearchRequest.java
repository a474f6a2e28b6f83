/*
 * Holds the inputs of one place search: the search centre and the user's position, the query text,
 * paging, and filters by category, chain, fuel type, exit, token type and facet. It also holds
 * optional geometry: a rectangle, a polygon or route points. Most members are plain accessors. A
 * few boolean methods derive the kind of search from which fields are filled. When the
 * strict-admin feature is on, setTagCandidate rebuilds the admin area and the coordinate setters
 * write into it, so the order of those calls changes what the admin area ends up holding.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.entity.service.model.v4.EntityDetailLevel;
import com.fenvovel.entity.service.model.v4.SortType;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.GeoRectangle;
import com.fenvovel.entity.service.model.v4.EntityExit;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.onebox.OneboxQueryContext;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.query.knowledge.address.AddressIdentifyResponse;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Both constructors hand their argument, possibly null, straight to ServiceRequest; every other
 * field starts at the defaults declared below.
 */
public class PlaceSearchRequest extends ServiceRequest
{
    /**
     * Read by isGoodAdminQuery; while it is null the request never counts as an admin query.
     */
    private OneboxQueryContext queryContext;

    /**
     * The centre the search runs around, kept apart from userLat/userLon; with strict admin on,
     * setSearchLat also copies it into the current admin area.
     */
    private double searchLat;

    private double searchLon;

    /**
     * The user's own position, which this class never ties to the search centre; both pairs must
     * be set separately.
     */
    private double userLat;

    private double userLon;

    private String query = null;

    /**
     * 0 based
     */
    private int startIndex;

    /**
     * Paired with the zero-based startIndex above; neither setter checks the range, so negative
     * values are stored as given.
     */
    private int number;

    // 0 for nomatch, 1 for partial, 2 for full.
    private int level = 0;

    /**
     * Any non-empty id turns the request into a place-detail lookup via isPlaceDetail.
     */
    private String poiId = null;

    /**
     * Non-null makes isBoundingBoxSearch true; nothing else in this class reads it.
     */
    private GeoRectangle searchRectangle = null;

    /**
     * polygon search for route points
     */
    private List<GeoPoint> routePoints = null;
    /**
     * Only a non-empty list makes isExitCategorySearch true; null and an empty list both count as
     * no exit search.
     */
    private List<EntityExit> entityExitList = null;
    /**
     * Any non-null list, even an empty one, makes isPolygonSearch true.
     */
    private List<GeoPoint> polygonPoints = null;
    /**
     * Null until set; setCatId and setCatIds leave it either as a fixed-size varargs list or as
     * the caller's own list.
     */
    private List<Integer> catIds = null;

    /**
     * use chain id to search for poi
     */
    private List<String> chainIds = null;

    private String userOrigQuery;
    private String street;

    private boolean isGroup = false;

    private Locale locale = null;

    /**
     * Boxed, so null means no radius was given; this class never converts it into
     * effectiveRadiusInDegree.
     */
    private Double radiusInMeter;
    /**
     * -1 marks "not set"; it is only changed by setEffectiveRadiusInDegree.
     */
    private double effectiveRadiusInDegree = -1;

    /**
     * Location
     */
    private TagCandidate tagCandidate;
    private boolean isFilteredByAddress;
    /**
     * Starts as the shared EMPTY_ADMIN instance; the coordinate setters compare against it by
     * reference to avoid writing into that shared object.
     */
    private GeoAdminArea admin = GeoAdminArea.EMPTY_ADMIN;

    private boolean forceDataLocally = false;

    private List<String> fuelTypes = null;
    /**
     * Defaults to best_match when no sort is set.
     */
    private SortType sort = SortType.best_match;
    private boolean isSearchAlongRoute = false;

    private boolean disableFuzzy = false;
    /**
     * Its setter form returns the value it replaces.
     */
    private boolean needsAdditionalAdminSearch;

    private List<GeoCode> anchors = null;

    private AddressIdentifyResponse addressIdentifyResponse;
    private boolean fromMultibox = false;

    private Double routeWidth;

    private List<GeoCodedAddress> addressListFromGeocoder;
    private boolean noResultFromGeocoder = false;

    /**
     * Starts as an empty list rather than null, but setSubTokenTypeFilter can still store null.
     */
    private List<TokenType> subTokenTypeFilter = new ArrayList<>();

    /**
     * Defaults to basic detail.
     */
    private EntityDetailLevel detailLevel = EntityDetailLevel.basic;

    /**
     * Starts empty; the getter returns this same list, so callers may add to it in place.
     */
    private List<String> facets = new ArrayList<>();


    /**
     * Passes null to ServiceRequest, so no earlier request is wrapped.
     */
    public PlaceSearchRequest()
    {
        super(null);
    }

    /**
     * Builds a place request on top of an existing service request, passed to ServiceRequest as
     * is.
     */
    public PlaceSearchRequest(final ServiceRequest serviceRequest)
    {
        super(serviceRequest);
    }

    public void setQueryContext(OneboxQueryContext queryContext)
    {
        this.queryContext = queryContext;
    }

    public OneboxQueryContext getQueryContext()
    {
        return this.queryContext;
    }

    public TagCandidate getTagCandidate()
    {
        return tagCandidate;
    }

    /**
     * The candidate is always stored. The admin area is only replaced when strict admin is on and
     * the candidate is non-null. The new area reads getLocale() now, so setLocale must come first
     * for the locale to be kept. The new area is also not given the current searchLat/searchLon
     * here.
     */
    public void setTagCandidate(TagCandidate tagCandidate)
    {
        this.tagCandidate = tagCandidate;

        if (FeatureManager.isStrictAdmin() && tagCandidate != null)
        {
            // NOT enforce world country as the empty country here
            admin = new GeoAdminArea(tagCandidate.getCountry(),
                    tagCandidate.getState(" "),
                    tagCandidate.getCounty(" "),
                    tagCandidate.getCity(" "),
                    tagCandidate.getSubCity(" "),
                    tagCandidate.getStreet(" "),
                    tagCandidate.getXStreet(""),
                    getLocale());
        }
    }

    public String getPoiId()
    {
        return poiId;
    }

    public void setPoiId(String poiId)
    {
        this.poiId = poiId;
    }

    public double getSearchLat()
    {
        return searchLat;
    }

    public void setSearchLat(double searchLat)
    {
        // With strict admin on, the latitude is also pushed onto whatever admin object is current
        // now, unless that is the shared EMPTY_ADMIN. An admin set later does not get it.
        if (FeatureManager.isStrictAdmin() && admin != GeoAdminArea.EMPTY_ADMIN) admin.updateCenterLatitude(searchLat);

        this.searchLat = searchLat;
    }

    public double getSearchLon()
    {
        return searchLon;
    }

    /**
     * Same rule as setSearchLat, for longitude: the admin area is updated before the field is
     * stored.
     */
    public void setSearchLon(double searchLon)
    {
        if (FeatureManager.isStrictAdmin() && admin != GeoAdminArea.EMPTY_ADMIN) admin.updateCenterLongitude(searchLon);

        this.searchLon = searchLon;
    }

    public double getUserLat()
    {
        return userLat;
    }

    public void setUserLat(double userLat)
    {
        this.userLat = userLat;
    }

    public double getUserLon()
    {
        return userLon;
    }

    public void setUserLon(double userLon)
    {
        this.userLon = userLon;
    }

    public String getQuery()
    {
        return query;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public void setStartIndex(int startIndex)
    {
        this.startIndex = startIndex;
    }

    public int getNumber()
    {
        return number;
    }

    public void setNumber(int number)
    {
        this.number = number;
    }

    public List<Integer> getCatIds()
    {
        return this.catIds;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the array, so later add or remove throws
     * UnsupportedOperationException. For example, setCatId(5, 7) gives [5, 7], and setCatId() with
     * no arguments gives an empty list, not null.
     */
    public void setCatId(Integer... ids)
    {
        this.catIds = Arrays.asList(ids);
    }

    public void setCatIds(List<Integer> catIds)
    {
        this.catIds = catIds;
    }

    /**
     * Stores a fixed-size view of the varargs array, just like setCatId.
     */
    public void setChainStringIds(String... ids) { this.chainIds = Arrays.asList(ids); }

    /**
     * Turns each int into its decimal string in a new growable list. For example, setChainIds(12,
     * 305) gives ["12", "305"], and an empty array gives an empty list.
     */
    public void setChainIds(int... ids)
    {
        chainIds = new ArrayList<>(ids.length);

        for (Integer id : ids) {
            chainIds.add(String.valueOf(id));
        }
    }

    public List<String> getChainIds()
    {
        return this.chainIds;
    }

    /**
     * Stores the caller's list as is, null included, replacing any earlier ids.
     */
    public void setChainStringIds(List<String> ids)
    {
        this.chainIds = ids;
    }

    /**
     * Unlike the other chain setters, a null or empty list leaves the earlier chainIds untouched.
     * A null element becomes the string "null" through String.valueOf(Object), so [4, null] gives
     * ["4", "null"].
     */
    public void setChainIds(List<Integer> ids)
    {
        if (CollectionUtils.isNotEmpty(ids)) {
            this.chainIds = new ArrayList<>(ids.size());

            for (Integer id : ids)
            {
                this.chainIds.add(String.valueOf(id));
            }
        }
    }

    public GeoRectangle getSearchRectangle()
    {
        return searchRectangle;
    }

    public void setSearchRectangle(GeoRectangle searchRectangle)
    {
        this.searchRectangle = searchRectangle;
    }

    public List<GeoPoint> getRoutePoints()
    {
        return routePoints;
    }

    public void setRoutePoints(List<GeoPoint> routePoints)
    {
        this.routePoints = routePoints;
    }

    public GeoAdminArea getAdmin()
    {
        return this.admin;
    }

    /**
     * A null argument is ignored and the earlier area kept, so the field never goes from non-null
     * to null here.
     */
    public void setAdmin(GeoAdminArea geoAdminArea)
    {
        if (geoAdminArea != null) this.admin = geoAdminArea;
    }

    public Locale getLocale()
    {
        return locale;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    public boolean isGroup()
    {
        return isGroup;
    }

    public void setGroup(boolean isGroup)
    {
        this.isGroup = isGroup;
    }

    public Double getRadiusInMeter()
    {
        return radiusInMeter;
    }

    public void setRadiusInMeter(Double radiusInMeter)
    {
        this.radiusInMeter = radiusInMeter;
    }

    public double getEffectiveRadiusInDegree()
    {
        return effectiveRadiusInDegree;
    }

    /**
     * Stored as given; it is not derived from radiusInMeter.
     */
    public void setEffectiveRadiusInDegree(double radiusInDegree)
    {
        effectiveRadiusInDegree = radiusInDegree;
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public boolean isFilteredByAddress()
    {
        return isFilteredByAddress;
    }

    public void setFilteredByAddress(boolean filteredByAddress)
    {
        isFilteredByAddress = filteredByAddress;
    }

    public String getUserOrigQuery()
    {
        return userOrigQuery;
    }

    public void setStreet(String street)
    {
        this.street = street;
    }

    public String getStreet() { return street; }

    public void setUserOrigQuery(String userOrigQuery)
    {
        this.userOrigQuery = userOrigQuery;
    }

    public boolean isForceDataLocally()
    {
        return forceDataLocally;
    }

    public void setForceDataLocally(boolean forceDataLocally)
    {
        this.forceDataLocally = forceDataLocally;
    }

    public List<String> getFuelTypes()
    {
        return fuelTypes;
    }

    public void setFuelTypes(List<String> fuelTypes)
    {
        this.fuelTypes = fuelTypes;
    }

    public SortType getSort()
    {
        return sort;
    }

    public void setSort(SortType sort)
    {
        this.sort = sort;
    }

    /**
     * True once a rectangle is set, whatever the other geometry fields hold.
     */
    public boolean isBoundingBoxSearch()
    {
        return searchRectangle != null;
    }

    public boolean isSearchAlongRoute()
    {
        return isSearchAlongRoute;
    }

    /**
     * Goes through getPolygonPoints, so an empty but non-null list still counts as a polygon
     * search.
     */
    public boolean isPolygonSearch()
    {
        return getPolygonPoints() != null;
    }

    public void setSearchAlongRoute(boolean searchAlongRoute)
    {
        isSearchAlongRoute = searchAlongRoute;
    }

    public boolean isExitCategorySearch()
    {
        return CollectionUtils.isNotEmpty(entityExitList);
    }

    public List<EntityExit> getEntityExitList()
    {
        return entityExitList;
    }

    public void setEntityExitList(List<EntityExit> entityExitList)
    {
        this.entityExitList = entityExitList;
    }

    public boolean isDisableFuzzy()
    {
        return disableFuzzy;
    }

    public void setDisableFuzzy(boolean disableFuzzy)
    {
        this.disableFuzzy = disableFuzzy;
    }

    public boolean needsAdditionalAdminSearch()
    {
        return needsAdditionalAdminSearch;
    }

    /**
     * Sets the flag and returns the old value. For example, from the default false, calling it
     * with true returns false, and the next call returns true.
     */
    public boolean needsAdditionalAdminSearch(boolean needsAdditionalAdminSearch)
    {
        boolean old = this.needsAdditionalAdminSearch;

        this.needsAdditionalAdminSearch = needsAdditionalAdminSearch;

        return old;
    }

    /**
     * Needs both a query context and a positive queryIsAdmin from it; a null context gives false.
     */
    public boolean isGoodAdminQuery()
    {
        return queryContext != null && queryContext.queryIsAdmin();
    }

    public List<GeoPoint> getPolygonPoints()
    {
        return polygonPoints;
    }

    public void setPolygonPoints(List<GeoPoint> polygonPoints)
    {
        this.polygonPoints = polygonPoints;
    }

    public List<GeoCode> getAnchors()
    {
        return anchors;
    }

    public void setAnchors(List<GeoCode> anchors)
    {
        this.anchors = anchors;
    }

    public AddressIdentifyResponse getAddressIdentifyResponse()
    {
        return addressIdentifyResponse;
    }

    public void setAddressIdentifyResponse(AddressIdentifyResponse addressIdentifyResponse)
    {
        this.addressIdentifyResponse = addressIdentifyResponse;
    }

    public boolean isFromMultibox()
    {
        return fromMultibox;
    }

    public void setFromMultibox(boolean fromMultibox)
    {
        this.fromMultibox = fromMultibox;
    }

    public Double getRouteWidth()
    {
        return routeWidth;
    }

    public void setRouteWidth(Double routeWidth)
    {
        this.routeWidth = routeWidth;
    }

    public List<GeoCodedAddress> getAddressListFromGeocoder()
    {
        return addressListFromGeocoder;
    }

    public void setAddressListFromGeocoder(List<GeoCodedAddress> addressListFromGeocoder)
    {
        this.addressListFromGeocoder = addressListFromGeocoder;
    }

    public boolean isNoResultFromGeocoder()
    {
        return noResultFromGeocoder;
    }

    public void setNoResultFromGeocoder(boolean noResultFromGeocoder)
    {
        this.noResultFromGeocoder = noResultFromGeocoder;
    }

    public List<TokenType> getSubTokenTypeFilter()
    {
        return subTokenTypeFilter;
    }

    public void setSubTokenTypeFilter(List<TokenType> subTokenTypeFilter)
    {
        this.subTokenTypeFilter = subTokenTypeFilter;
    }

    /**
     * StringUtils.isNotEmpty is false for null and "" but true for " ", so a blank id still counts
     * as a detail lookup.
     */
    public boolean isPlaceDetail()
    {
        return StringUtils.isNotEmpty(poiId);
    }

    public EntityDetailLevel getDetailLevel()
    {
        return detailLevel;
    }

    public void setDetailLevel(EntityDetailLevel detailLevel)
    {
        this.detailLevel = detailLevel;
    }

    public List<String> getFacets()
    {
        return facets;
    }

    public void setFacets(List<String> facets)
    {
        this.facets = facets;
    }
}
