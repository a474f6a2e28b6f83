/*
 * Holds the parameters of one place search as it moves through the search flow: query text, search
 * center and user position, paging, category and chain filters, geometric scope (rectangle, route,
 * polygon or exits), locale, radius, sort and several flags. Nearly every member is a plain getter
 * or setter over its own field. The exceptions tie the admin area to other fields. In a
 * Chinese-habit region, setting a tag candidate builds a new admin area from it, and later
 * search-center setters push their coordinate into whichever admin area is assigned at that
 * moment. The search-mode predicates are derived from which scope fields are set.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.entity.service.model.v4.EntityExit;
import com.fenvovel.entity.service.model.v4.SortType;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.GeoRectangle;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.search.onebox.OneboxQueryContext;
import com.fenvovel.onboard.search.onebox.TagCandidate;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;

public class PlaceSearchRequest extends ServiceRequest {
    private OneboxQueryContext queryContext;

    private double searchLat;// search center lat
    private double searchLon;// search center lon
    private double userLat;
    private double userLon;
    private String query = null;
    private int startIndex;
    private int number;
    private int level = 0;
    private String poiId = null;// poi id

    /**
     * Each scope field stays null until set; isBoundingBoxSearch and isPolygonSearch test only the
     * rectangle and the polygon for null, while route searching is signalled by the separate
     * isSearchAlongRoute flag rather than by routePoints.
     */
    private GeoRectangle searchRectangle = null;
    private List<GeoPoint> routePoints = null;
    private boolean isSearchAlongRoute = false;
    private List<EntityExit> entityExitList  = null;
    private List<GeoPoint> polygonPoints = null;


    private List<Integer> catIds = null;
    private List<Integer> chainIds = null;
    private String userOrigQuery;
    private boolean isGroup = false;
    private Locale locale = null;
    /**
     * Boxed so that null can mean no radius was given; it is not converted into
     * effectiveRadiusInDegree here, because the two are set independently.
     */
    private Double radiusInMeter;
    private double effectiveRadiusInDegree = -1.0;
    private TagCandidate tagCandidate;
    private boolean isFilteredByAddress;
    /**
     * Starts as the shared EMPTY_ADMIN instance and is never null; the coordinate setters compare
     * against that instance by reference to tell whether an area has been assigned.
     */
    private GeoAdminArea admin = GeoAdminArea.EMPTY_ADMIN;
    private boolean forceDataLocally = false;
    private List<String> fuelTypes = null;
    private SortType sort = SortType.best_match;
    // only search into the main index, no additional index, like fuzzy,expand,simplify search
    private boolean disableFuzzy = false;

    // if need invoke additional admin search
    private boolean needsAdditionalAdminSearch;

    //If the sub-service needs to use anchor in PlaceSearchRequest, please call
    //getAnchors() method and set into the sub-service's request
    private List<GeoCode> anchors = null;

    
    /**
     * Top-level request with no parent; passes null to ServiceRequest.
     */
    public PlaceSearchRequest() {
        super(null);
    }

    public PlaceSearchRequest(ServiceRequest parent) {
        super(parent);
    }



    public void setQueryContext(OneboxQueryContext qc) {
        queryContext = qc;
    }

    public OneboxQueryContext getQueryContext() {
        return queryContext;
    }

    public TagCandidate getTagCandidate() {
        return tagCandidate;
    }

    public void setTagCandidate(TagCandidate tagCandidate) {
        this.tagCandidate = tagCandidate;
        // The admin area is replaced only in a Chinese-habit region and only for a non-null
        // candidate; a null candidate clears tagCandidate but keeps the current admin.
        if (KnowledgeHelper.isChineseHabitRegion() && tagCandidate != null) {
            this.admin = new GeoAdminArea(tagCandidate.getCountry(),
                tagCandidate.getState(" "), tagCandidate.getCity(" "),
                tagCandidate.getSubCity(" "));
        }
    }

    public String getPoiId() {
        return poiId;
    }

    public void setPoiId(String poiId) {
        this.poiId = poiId;
    }

    public double getSearchLat() {
        return searchLat;
    }

    public void setSearchLat(double searchLat) {
        // In a Chinese-habit region the admin area's center is updated along with the search
        // center, unless no admin area has been assigned yet.
        if (KnowledgeHelper.isChineseHabitRegion() && this.admin != GeoAdminArea.EMPTY_ADMIN) {
            this.admin.updateCenterLatitude(searchLat);
        }
        // The field is set whether or not the admin center moved; an admin area assigned after
        // this call does not receive the earlier latitude.
        this.searchLat = searchLat;
    }

    public double getSearchLon() {
        return searchLon;
    }

    public void setSearchLon(double searchLon) {
        // Mirrors setSearchLat for longitude.
        if (KnowledgeHelper.isChineseHabitRegion() && this.admin != GeoAdminArea.EMPTY_ADMIN) {
            this.admin.updateCenterLongitude(searchLon);
        }
        this.searchLon = searchLon;
    }

    public double getUserLat() {
        return userLat;
    }

    public void setUserLat(double userLat) {
        this.userLat = userLat;
    }

    public double getUserLon() {
        return userLon;
    }

    public void setUserLon(double userLon) {
        this.userLon = userLon;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public List<Integer> getCatIds() {
        return catIds;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the argument array, so add or remove on
     * getCatIds() then throws UnsupportedOperationException; calling with no ids gives an empty
     * list, not null.
     */
    public void setCatId(Integer... ids) {
        this.catIds = Arrays.asList(ids);
    }

    /**
     * Stores the caller's list by reference, so later changes to that list show up here.
     */
    public void setCatIds(List<Integer> catIds) {
        this.catIds = catIds;
    }

    /**
     * Same fixed-size, array-backed list as setCatId.
     */
    public void setChainIds(Integer... ids) {
        this.chainIds = Arrays.asList(ids);
    }

    public List<Integer> getChainIds() {
        return chainIds;
    }

    public void setChainIds(List<Integer> chainIds) {
        this.chainIds = chainIds;
    }

    /**
     * Search area bounding box
     */
    public GeoRectangle getSearchRectangle() {
        return searchRectangle;
    }

    /**
     * Search area bounding box
     */
    public void setSearchRectangle(GeoRectangle searchRectangle) {
        this.searchRectangle = searchRectangle;
    }

    /**
     * Route points
     */
    public List<GeoPoint> getRoutePoints() {
        return routePoints;
    }

    /**
     * Route points
     */
    public void setRoutePoints(List<GeoPoint> routePoints) {
        this.routePoints = routePoints;
    }

    public GeoAdminArea getAdmin() {
        return admin;
    }

    /**
     * A null argument is ignored, which keeps admin non-null; assigning any area other than
     * EMPTY_ADMIN here makes later search-center setters update it.
     */
    public void setAdmin(GeoAdminArea admin) {
        if (admin != null) {
            this.admin = admin;
        }
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public Double getRadiusInMeter() {
        return radiusInMeter;
    }

    public void setRadiusInMeter(Double radiusInMeter) {
        this.radiusInMeter = radiusInMeter;
    }

    public double getEffectiveRadiusInDegree() {
        return effectiveRadiusInDegree;
    }

    public void setEffectiveRadiusInDegree(double effectiveRadiusInDegree) {
        this.effectiveRadiusInDegree = effectiveRadiusInDegree;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isFilteredByAddress() {
        return isFilteredByAddress;
    }

    public void setFilteredByAddress(boolean filteredByAddress) {
        isFilteredByAddress = filteredByAddress;
    }

    public String getUserOrigQuery() {
        return userOrigQuery;
    }

    public void setUserOrigQuery(String userOrigQuery) {
        this.userOrigQuery = userOrigQuery;
    }

    public boolean isForceDataLocally() {
        return forceDataLocally;
    }

    public void setForceDataLocally(boolean forceDataLocally) {
        this.forceDataLocally = forceDataLocally;
    }

    public List<String> getFuelTypes() {
        return fuelTypes;
    }

    public void setFuelTypes(List<String> fuelTypes) {
        this.fuelTypes = fuelTypes;
    }

    public SortType getSort() {
        return sort;
    }

    public void setSort(SortType sort) {
        this.sort = sort;
    }

    /**
     * Bounding-box mode is inferred solely from searchRectangle being non-null.
     */
    public boolean isBoundingBoxSearch() {
        return searchRectangle != null;
    }

    public boolean isSearchAlongRoute() {
        return isSearchAlongRoute;
    }

    /**
     * True for any non-null polygon list, even an empty one.
     */
    public boolean isPolygonSearch() {
        return getPolygonPoints() != null;
    }

    public void setSearchAlongRoute(boolean searchAlongRoute) {
        isSearchAlongRoute = searchAlongRoute;
    }

    public List<EntityExit> getEntityExitList() {
        return entityExitList;
    }

    public void setEntityExitList(List<EntityExit> entityExitList) {
        this.entityExitList = entityExitList;
    }

    public boolean isExitCategorySearch() {
        // True only when the exit list is non-null and has at least one element.
        return CollectionUtils.isNotEmpty(entityExitList);
    }

    public boolean isDisableFuzzy() {
        return disableFuzzy;
    }

    public void setDisableFuzzy(boolean disableFuzzy) {
        this.disableFuzzy = disableFuzzy;
    }

    public boolean needsAdditionalAdminSearch() {
        return needsAdditionalAdminSearch;
    }

    /**
     * Setter that returns the previous value: with the flag false,
     * needsAdditionalAdminSearch(true) returns false and leaves the flag true.
     */
    public boolean needsAdditionalAdminSearch(boolean value) {
        final boolean old = needsAdditionalAdminSearch;
        needsAdditionalAdminSearch = value;
        return old;
    }

    public boolean isGoodAdminQuery() {
        // A null query context counts as not an admin query.
        return queryContext != null && queryContext.queryIsAdmin();
    }

    public List<GeoPoint> getPolygonPoints() {
        return polygonPoints;
    }

    public void setPolygonPoints(List<GeoPoint> polygonPoints) {
        this.polygonPoints = polygonPoints;
    }

    public List<GeoCode> getAnchors() {
        return anchors;
    }

    public void setAnchors(List<GeoCode> anchors) {
        this.anchors = anchors;
    }
}
