/*
 * Fills in, for each exit in a place-search request, which requested category IDs have places
 * nearby, and passes the annotated exit list on to the response. doExecute settles one search
 * radius, wraps each exit as a PlaceExit, and sends rest-area exits to detectRestArea and all
 * others to detectExit. Both write their findings back onto the exit. A per-call map of cached
 * category filters is shared across exits, but only the rest-area path uses it. A failure on one
 * exit is printed and the loop moves on to the next.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.entity.service.model.v4.EntityExit;
import com.fenvovel.entity.service.model.v4.EntityExitCategory;
import com.fenvovel.entity.service.model.v4.ExitType;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PlaceExit;
import com.fenvovel.onboard.commons.knowledge.InsensitiveCategoryHelper;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.utils.GeoUtil;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.TermsFilter;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

public class CategoryDetectionCommand extends PlaceSearchCommand {

    /**
     * Fallback radius in kilometres, used when the request gives no radius or one outside the
     * accepted range.
     */
    private static final double DEFAULT_RADIUS_IN_KM = 1d;
    private static int REST_AREA_CATEGORY_ID = InsensitiveCategoryHelper.REST_AREA_CATEGORY;
    /**
     * Upper bound on documents fetched per category in detectExit, so without hard filtering a
     * category's count never exceeds 20.
     */
    private static int NEARBY_RECALL_COUNT = 20;
    /**
     * When true, detectExit counts a category only if a retrieved place lies within the radius by
     * point distance, and then reports a count of exactly one.
     */
    private boolean radiusHardFiltering = false;

    protected CategoryDetectionCommand(boolean radiusHardFiltering) {
        super(MatchType.CATEGORY_BAND1);
        this.radiusHardFiltering = radiusHardFiltering;
    }

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
                             ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {

        PlaceSearchRequest request = requestWrapper.getRequest();

        // the input radius is in-meter.
        Double radius;
        if (request.getRadiusInMeter() == null) {
            radius = DEFAULT_RADIUS_IN_KM;
        } else {
            // Converts metres to kilometres and falls back to 1 km outside 0.01 to 5.1 km: 300 m
            // gives 0.3, while 5 m (0.005) and 8000 m (8.0) both give 1.0.
            radius = request.getRadiusInMeter() / 1000.0;
            if (radius < 0.01 || radius > 5.1) {
                radius = DEFAULT_RADIUS_IN_KM;
            }
        }
        // Lives for this call only, so filters built for one rest-area exit are reused by later
        // rest-area exits in the same request.
        Map<Integer, Filter> categoryFilterMap = new HashMap<>();
        List<EntityExit> exits = request.getEntityExitList();
        for (int i = 0; i < exits.size(); i++) {
            // The entity layer hands in plain exits; each is wrapped once, in its place in the
            // list, so detection can attach the POI it finds.
            PlaceExit exit = exits.get(i) instanceof PlaceExit ? (PlaceExit) exits.get(i) : new PlaceExit(exits.get(i));
            exits.set(i, exit);
            try {
                if (exit.getExitType() == ExitType.rest_area) {
                    detectRestArea(request, contextWrapper.getContext(), exit, categoryFilterMap);
                } else {
                    detectExit(request, radius, exit, categoryFilterMap);
                }
            } catch (Exception ee) {
                // Catching here keeps one failing exit from stopping the rest; that exit keeps any
                // POI already set on it but gets no new category list.
                ee.printStackTrace();
            }
        }
        // The exits were replaced in place in the request's list above, so the response receives
        // the wrapped, annotated exits.
        responseWrapper.getResponse().setEntityExitList(request.getEntityExitList());
    }

    /**
     * Ties the exit to its nearest rest-area POI and counts, per requested category, how many of
     * that POI's children fall in it. Nothing is set when no rest area is found, and a rest area
     * without children gets its POI and ID but no category list.
     */
    protected void detectRestArea(PlaceSearchRequest request, PlaceSearchContext context, PlaceExit exit, Map<Integer, Filter> categoryFilterMap) throws IOException {
        Locale locale = request.getLocale();
        POI poi = getNearbyRestArea(context.getIndexAreas(), exit.getExitLocation().getLatitude(), exit.getExitLocation().getLongitude(), locale);
        if (poi == null) return;

        exit.setPoi(poi);
        exit.setEntityId(poi.getId());
        String[] childIds = poi.getChildrenIds();
        if (childIds == null || childIds.length == 0) {
            return;
        }
        // One ID term per child, so the filter matches exactly the rest area's children.
        Term[] terms = new Term[childIds.length];
        int i = 0;
        for (String str : childIds) {
            terms[i++] = new Term("ID", str);
        }
        Filter filter = new CachingWrapperFilter(new TermsFilter(terms));
        Query matchAllQuery = new FilteredQuery(new MatchAllDocsQuery(), filter);

        List<EntityExitCategory> exitCategoryList = new ArrayList<>();
        // Each count comes from intersecting the child filter with that category's filter;
        // categories with zero hits are left out, so an empty list means no requested category is
        // present.
        for (Integer catId : request.getCatIds()) {
            Filter catIdFilter = getCategoryFilter(catId, categoryFilterMap);
            Query query = new FilteredQuery(matchAllQuery, catIdFilter);
            int hitNum = getSearcher().hitNum(query);
            if (hitNum > 0) {
                addExitCategory(exitCategoryList, String.valueOf(catId), hitNum);
            }
        }
        exit.setExitCategories(exitCategoryList);
    }

    /**
     * Runs one category-AND-area query per requested category around the exit and records each
     * category with at least one hit. The geo query is built once and shared by all categories.
     */
    protected void detectExit(PlaceSearchRequest request, double radius, PlaceExit exit, Map<Integer, Filter> categoryFilterMap) throws IOException {

        List<EntityExitCategory> exitCategoryList = new ArrayList<>();
        Query geoQuery = PlaceGeoQueryHelper.getSmartGeoHashQuery(exit.getExitLocation().getLatitude(),
                exit.getExitLocation().getLongitude(),
                radius, radius, new double[]{radius});
        for (Integer catId : request.getCatIds()) {
            BooleanQuery booleanQuery = new BooleanQuery();
            Query catQuery = getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(Arrays.asList(catId));
            booleanQuery.add(catQuery, BooleanClause.Occur.MUST);
            booleanQuery.add(geoQuery, BooleanClause.Occur.MUST);

            // actual business logic to detect if exists
            List<Document> docs = getSearcher().retrieveDocs(booleanQuery, NEARBY_RECALL_COUNT);
            if (docs.size() > 0) {
                int exitCatCount = 0;

                // Walks the hits until one lies within the radius, compared in metres as radius *
                // 1000, and stops there, so the count is 1 or the category is dropped.
                if (radiusHardFiltering) {
                    for (Document doc : docs) {
                        GeoCode geo = getSearcher().getPOILocation(doc);
                        double distance = GeoUtil.getDistance(geo.getLatitude(), geo.getLongitude(), exit.getExitLocation().getLatitude(), exit.getExitLocation().getLongitude());
                        if (distance <= radius * 1000) {
                            exitCatCount++;
                            break;
                        }
                    }
                } else {
                    // Without hard filtering the count is simply the number of hits returned, at
                    // most NEARBY_RECALL_COUNT.
                    exitCatCount = docs.size();
                }

                if (exitCatCount > 0) {
                    addExitCategory(exitCategoryList, String.valueOf(catId), exitCatCount);
                }
            }
        }
        exit.setExitCategories(exitCategoryList);
    }

    /**
     * Wraps a category ID, passed as a string, and its count into the entity-service category
     * shape.
     */
    private void addExitCategory(List<EntityExitCategory> exitCategoryList, String id, int hitNum) {
        EntityExitCategory category = new EntityExitCategory();
        com.fenvovel.entity.service.model.common.Category cate = new com.fenvovel.entity.service.model.common.Category();
        cate.setId(id);
        category.setCategory(cate);
        category.setEntityCount(hitNum);
        exitCategoryList.add(category);
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {
        return null;
    }

    /**
     * Returns the filter stored for this catId, building and storing it on first use; the
     * CachingWrapperFilter lets later searches reuse its matched documents.
     */
    private Filter getCategoryFilter(int catId, Map<Integer, Filter> categoryFilterMap) throws IOException {
        Filter catIdFilter = categoryFilterMap.get(catId);
        if (catIdFilter != null) return catIdFilter;

        Query catIdQuery = getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(Arrays.asList(catId));
        catIdFilter = new CachingWrapperFilter(new QueryWrapperFilter(catIdQuery));
        categoryFilterMap.put(catId, catIdFilter);
        return catIdFilter;
    }

    /**
     * Finds rest-area POIs near lat/lon using the nearest-geohash query across all given index
     * areas and returns the closest one, or null when none match.
     */
    private POI getNearbyRestArea(Collection<IndexArea> indexAreas, double lat, double lon, Locale locale) throws IOException {
        BooleanQuery query = new BooleanQuery();

        Query smartGeohashQuery = PlaceGeoQueryHelper.getNearestGeohashQuery(lat, lon);
        Query catQuery = getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(Arrays.asList(REST_AREA_CATEGORY_ID));
        query.add(smartGeohashQuery, BooleanClause.Occur.MUST);
        query.add(catQuery, BooleanClause.Occur.MUST);

        List<Document> indexAreaListMap = getSearcher().retrieveAllDocs(indexAreas, query);
        List<POI> poiList = getSearcher().retrievePois(indexAreaListMap, locale);
        if (CollectionUtils.isEmpty(poiList)) {
            return null;
        }
        // A single result is returned without computing any distance.
        if (poiList.size() == 1) {
            return poiList.iterator().next();
        }

        POI nearestPoi = null;
        double minDistance = Double.MAX_VALUE;
        // Strict less-than keeps the earliest POI among equally distant ones.
        for (POI poi : poiList) {
            double distance = GeoUtil.getDistance(poi.getLat(), poi.getLon(), lat, lon);
            if (distance < minDistance) {
                minDistance = distance;
                nearestPoi = poi;
            }
        }
        return nearestPoi;
    }

}
