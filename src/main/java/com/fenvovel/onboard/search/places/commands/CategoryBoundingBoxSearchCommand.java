/*
 * Recalls places of the request's expanded categories inside a bounding box or polygon, ordering
 * hits so that several areas and categories each get a share. doExecute picks a result limit and
 * then one of two recall paths, chosen by a configuration flag read at class load. Both paths
 * build geohash filters with getGeoFilters, run one boosted category query per filter, and merge
 * the per-filter hit lists round-robin. The priority path walks categories one at a time in
 * configured order, while the diversity path groups categories into slices and merges those
 * round-robin too. Results are written into the context's document map and id list under this
 * command's match type.
 */
package com.fenvovel.onboard.search.places.commands;

import com.spatial4j.core.shape.Point;
import com.spatial4j.core.shape.Shape;
import com.spatial4j.core.shape.SpatialRelation;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.GeoConvexHull;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.GeoRectangle;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.commons.utils.GeoShapeHelper;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.GeohashUtil;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.places.BoundingBoxSpatial;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.DocIdMapUtils;
import com.fenvovel.onboard.search.places.config.CategoryPriorityConfig;
import com.fenvovel.onboard.search.places.config.PlaceRecallSizeConfig;
import com.fenvovel.search.commons.types.SearchMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.spatial.prefix.tree.Cell;

public class CategoryBoundingBoxSearchCommand extends PlaceSearchCommand {
    /**
     * Number of parts that getGeoFilters cuts the non-center geohash cells into when it slices the
     * area.
     */
    private static int GEO_SLICE = 3;
    /**
     * Number of contiguous groups getCategorySliceList makes once there are more expanded category
     * ids than this.
     */
    private static int CATEGORY_SLICE = 3;
    /**
     * Combined inner plus adjacent cell count above which getGeoFilters uses a center filter and
     * slices instead of one filter.
     */
    private static int TO_SLICE = 6;
    /**
     * The geohash level and the priority flag below are read once when the class is initialized,
     * so later configuration changes do not reach this class.
     */
    private static int GEOHASH_LEVEL = GeohashUtil.getPoiGeohashMaxLevel();
    private static boolean SEARCH_WITH_PRIORITY = CategoryPriorityConfig.isCategorySearchWithPriority();

    /**
     * Priority category ids as strings; getCategorySortedList parses each with Integer.parseInt,
     * so a non-numeric entry throws NumberFormatException there.
     */
    private static String[] CATEGORIES = CategoryPriorityConfig.getPriorityCategories();

    public CategoryBoundingBoxSearchCommand() {
        super(MatchType.BOUNDINGBOX_INNER);
    }

    /**
     * Skips group requests and contexts without geohash cells; the null check must come before
     * isEmpty to avoid a NullPointerException.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        return requestWrapper.getRequest().isGroup() ||
                contextWrapper.getContext().getBoundingBoxSpatial() == null
                || contextWrapper.getContext().getBoundingBoxSpatial().isEmpty();
    }

    /**
     * Builds up to two queries over the same expanded categories and admin. Inner cells get a
     * limit of startIndex plus number (for example 20 + 10 = 30), while adjacent cells get none.
     * An empty cell list skips its query, so the result may be empty.
     */
    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {
        BoundingBoxSpatial boundingBoxSpatial = context.getBoundingBoxSpatial();
        List<SearchQuery> searchQueries = new ArrayList<>();
        if (!CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashInnerList())) {
            searchQueries.add(new SearchQuery(getSchemaPlaceQueryBuilder()
                    .getCategoryIdSearchQuery(context.getExpendedCatIds(), boundingBoxSpatial.getGeohashInnerList(), request.getAdmin()),
                    MatchType.BOUNDINGBOX_INNER, request.getStartIndex() + request.getNumber()));
        }
        if (!CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashAdjacentList())) {
            searchQueries.add(new SearchQuery(getSchemaPlaceQueryBuilder()
                    .getCategoryIdSearchQuery(context.getExpendedCatIds(), boundingBoxSpatial.getGeohashAdjacentList(), request.getAdmin()),
                    MatchType.BOUNDINGBOX_ADJACENT));
        }

        return searchQueries;
    }


    /**
     * Category ids form the required clause, and the filter restricts hits to the given cells
     * without affecting their score.
     */
    private Query buildCategoryQuery(Collection<Integer> categoryIds,  Filter filter) throws IOException {
        BooleanQuery query = new BooleanQuery();
        query.add(getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(categoryIds), BooleanClause.Occur.MUST);
        return new FilteredQuery(query, filter);
    }

    private Query buildCategoryWithBoostQuery(Collection<Integer> categoryIds,
                                              Filter filter) throws IOException {
        BooleanQuery query = new BooleanQuery();
        query.add(getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(categoryIds), BooleanClause.Occur.MUST);
        // The TOPBRAND term is optional, so it only raises the score of top-brand places; others
        // still match through the required category clause.
        query.add(new TermQuery(new Term("IMPORTANCE", PoiImportance.TOPBRAND.name())), BooleanClause.Occur.SHOULD);
        return new FilteredQuery(query, filter);
    }

    public List<Document> retrieveDocsWithOrder(Collection<IndexArea> indexAreas,
                                                Query query, int collectDocNum) throws IOException {
        // Keeps at most collectDocNum hits ranked by score; the false flag tells Lucene that
        // documents are not necessarily scored in order.
        TopScoreDocCollector docCollector = TopScoreDocCollector.create(collectDocNum, false);
        return getSearcher().retrieveDocs(indexAreas, query, docCollector);
    }

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
                             ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchRequest request = requestWrapper.getRequest();
        PlaceSearchContext context = contextWrapper.getContext();
        int defaultSize = PlaceRecallSizeConfig.getBoundingBoxRecallSize(requestWrapper.getRequest().getSearchMode());
        // Outside Onboard mode the configured recall size is the limit.
        int limitResultSize = defaultSize;
        // In Onboard mode the limit is the end of the requested page, so start 20 and number 10
        // give 30. With strict admin on, a limit below the configured size is raised to it, so
        // with a size of 50 the 30 becomes 50.
        if (requestWrapper.getRequest().getSearchMode() == SearchMode.Onboard) {
            limitResultSize = request.getStartIndex() + request.getNumber();

            if (FeatureManager.isStrictAdmin() && limitResultSize < defaultSize) {
                limitResultSize = defaultSize;
            }
        }

        if (SEARCH_WITH_PRIORITY) {
            recallPOIsInBoundingBoxWithPriority(request, context, limitResultSize, defaultSize);
        } else {
            recallPOIsInBoundingBoxWithDiversity(request, context, limitResultSize, defaultSize);
        }
    }

    /**
     * Walks categories in priority order and appends, for each one, the round-robin merge of its
     * per-filter hits into one shared list. Later categories therefore only fill what earlier ones
     * left. Hits outside the request shape, or already taken, are dropped.
     */
    protected void recallPOIsInBoundingBoxWithPriority(PlaceSearchRequest request, PlaceSearchContext context, int limitResultSize, int defaultSize) throws SearchFlowException {
        List<Filter> geoFilters = getGeoFilters(request, context);
        Shape polygonShape = context.getGeoShape();
        List<Document> docs = new ArrayList<>();
        // A page ending past the configured size raises the recall to its end.
        int recallSize = Math.max(limitResultSize, defaultSize);
        BLOCK:
        for (Integer catId : getCategorySortedList(context)) {
            try {
                List<List<Document>> geoSlices = new ArrayList<>();
                for (Filter geoFilter : geoFilters) {
                    Query query = buildCategoryWithBoostQuery(Arrays.asList(catId), geoFilter);
                    // Each filter fetches recallSize hits, since one filter alone may have to fill
                    // the whole list.
                    geoSlices.add(retrieveDocsWithOrder(context.getIndexAreas(), query, recallSize));
                }
                // take one document from each geo slice in turn
                while (docs.size() < recallSize) {
                    boolean found = false;
                    for (int i = 0; i < geoSlices.size(); i++) {
                        List<Document> oneGeoSlice = geoSlices.get(i);
                        if (!oneGeoSlice.isEmpty()) {
                            Document doc = oneGeoSlice.remove(0);
                            if (!docs.contains(doc) && isInBoundingBox(polygonShape, doc)) {
                                docs.add(doc);
                            }
                            // found is set even when the document is rejected, so passes repeat
                            // until every slice is drained or the list reaches recallSize.
                            found = true;
                        }
                    }

                    if (!found) {
                        break;
                    }
                }

                // Only a list exactly at recallSize stops the category loop; otherwise the next
                // category is queried.
                if (docs.size() == recallSize) {
                    break BLOCK;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // Documents are stored in the order they were appended: by category priority first, then
        // by filter order within each pass.
        DocIdMapUtils.putDocs(context.getDocMap(), context.getDocIds(), docs, matchType);
    }

    /**
     * Recalls up to defaultSize documents per category slice, merging the slice's per-filter hits
     * round-robin and dropping duplicates. selectPOI then interleaves the slices up to
     * limitResultSize. Location is checked only in selectPOI, so each slice list may hold
     * documents outside the shape.
     */
    protected void recallPOIsInBoundingBoxWithDiversity(PlaceSearchRequest request, PlaceSearchContext context, int limitResultSize, int defaultSize) throws SearchFlowException {
        List<Filter> geoFilters = getGeoFilters(request, context);
        List<List<Document>> categoryDocsList = new ArrayList<>();
        List<List<Integer>> categoryIdsList = getCategorySliceList(context);
        for (List<Integer> categoryIds : categoryIdsList) {
            try {
                List<List<Document>> geoSlices = new ArrayList<>();
                for (Filter geoFilter : geoFilters) {
                    Query query = buildCategoryWithBoostQuery(categoryIds, geoFilter);
                    geoSlices.add(retrieveDocsWithOrder(context.getIndexAreas(), query, defaultSize));
                }

                List<Document> docs = new ArrayList<>();
                while (docs.size() < defaultSize) {
                    boolean found = false;
                    for (int i = 0; i < geoSlices.size(); i++) {
                        List<Document> oneGeoSlice = geoSlices.get(i);
                        if (!oneGeoSlice.isEmpty()) {
                            Document doc = oneGeoSlice.remove(0);
                            if (!docs.contains(doc)) {
                                docs.add(doc);
                            }
                            found = true;
                        }
                    }

                    if (!found) {
                        break;
                    }
                }

                categoryDocsList.add(docs);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Results go into a set, so a document equal to one already present is not added again.
        Set<Document> docsWithOrder = new HashSet<>();
        Shape polygonShape = context.getGeoShape();
        selectPOI(docsWithOrder, limitResultSize, categoryDocsList, polygonShape);

        DocIdMapUtils.putDocs(context.getDocMap(), context.getDocIds(), docsWithOrder, matchType);
    }

    /**
     * Takes one document from the head of each slice list per pass, keeping it when there is no
     * shape or the shape contains its location. The limit is checked only before each pass, so one
     * pass can add up to one document per slice beyond it. Any exception, including a failed
     * location lookup, ends the selection with what was gathered so far.
     */
    private void selectPOI(Set<Document> docsWithOrder, int limitResultSize, List<List<Document>> categoryDocsList, Shape polygonShape) {
        try {
            while (true) {
                if (docsWithOrder.size() >= limitResultSize) {
                    break;
                }

                boolean found = false;
                for (List<Document> docList : categoryDocsList) {
                    if (!docList.isEmpty()) {
                        // remove(0) consumes the caller's slice lists, so they are emptied as
                        // selection proceeds.
                        Document doc = docList.remove(0);
                        if (polygonShape != null) {
                            GeoCode poiLocation = getSearcher().getPOILocation(doc);
                            if (polygonShape.relate(GeoShapeHelper.createPoint(new GeoPoint(poiLocation.getLatitude(), poiLocation.getLongitude()))) == SpatialRelation.CONTAINS) {
                                docsWithOrder.add(doc);
                            }
                        } else {
                            docsWithOrder.add(doc);
                        }
                        found = true;
                    }
                }

                if (!found) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shrinks the request area halfway toward the shape's center and returns the geohash cells
     * inside it. For a rectangle from (0, 0) to (10, 10) with center (5, 5), the corners become
     * (2.5, 2.5) and (7.5, 7.5).
     */
    List<String> innerGeohashList(PlaceSearchRequest request, PlaceSearchContext context) {
        Point start = context.getGeoShape().getCenter();
        // Spatial4j points carry longitude as X and latitude as Y, hence the swap into
        // GeoPoint(lat, lon).
        GeoPoint geoPoint = new GeoPoint(start.getY(), start.getX());
        if (request.isBoundingBoxSearch()) {
            GeoPoint leftLowerPoint = getMidPoint(request.getSearchRectangle().getLeftLowerPoint(), geoPoint);
            GeoPoint rightUpperPoint = getMidPoint(request.getSearchRectangle().getRightUpperPoint(), geoPoint);
            return BoundingBoxSpatial.getSpatialFromCells(GeohashHelper.getBoundingBoxGeohashCells(new GeoRectangle(leftLowerPoint, rightUpperPoint), GEOHASH_LEVEL))
                    .getGeohashInnerList();
        } else {
            List<GeoPoint> midPoints = new ArrayList<>();
            for (GeoPoint point: request.getPolygonPoints()) {
                midPoints.add(getMidPoint(point, geoPoint));
            }

            // Each polygon corner is moved halfway to the center and the result is wrapped in a
            // convex hull. Both cell lists filled by getPolygonGeohashCells go to
            // BoundingBoxSpatial, and only its inner list is returned.
            GeoConvexHull geoConvexHull = GeoShapeHelper.createPolygon(midPoints);
            List<Cell> includeWrapAreCell = new ArrayList<>();
            List<Cell> interectAreCell = new ArrayList<>();
            GeohashHelper.getPolygonGeohashCells(geoConvexHull, GEOHASH_LEVEL, includeWrapAreCell, interectAreCell);
            return BoundingBoxSpatial.getSpatialFromCells(includeWrapAreCell, interectAreCell)
                                   .getGeohashInnerList();
        }
    }

    /**
     * Plain average of the two latitudes and the two longitudes.
     */
    private GeoPoint getMidPoint(GeoPoint p1, GeoPoint p2) {
        return new GeoPoint((p1.getLat() + p2.getLat()) / 2.0, (p1.getLon() + p2.getLon()) / 2.0);
    }

    /**
     * More than CATEGORY_SLICE ids are split into CATEGORY_SLICE contiguous groups, with the last
     * group taking the remainder; for example, 8 ids give sizes 2, 2 and 4. Three or fewer ids
     * each form their own group. Groups are sublist views of a private copy, so they do not change
     * the context's collection.
     */
    private List<List<Integer>> getCategorySliceList(PlaceSearchContext context) {
        List<List<Integer>> categoryIdsList = new ArrayList<>();
        if (context.getExpendedCatIds().size() > CATEGORY_SLICE) {
            List<Integer> allCategoryIds = new ArrayList<>(context.getExpendedCatIds());
            int eachSize = context.getExpendedCatIds().size() / CATEGORY_SLICE;
            for (int i = 0; i < CATEGORY_SLICE - 1; i ++) {
                categoryIdsList.add(allCategoryIds.subList(i * eachSize, (i + 1) * eachSize));
            }
            categoryIdsList.add(allCategoryIds.subList((CATEGORY_SLICE - 1) * eachSize, context.getExpendedCatIds().size()));
        } else {
            for (Integer categoryId : context.getExpendedCatIds()) {
                categoryIdsList.add(Arrays.asList(categoryId));
            }
        }
        return categoryIdsList;
    }

    /**
     * Returns the configured priority categories present in the context first, in configured
     * order, followed by the remaining ids in their original order. A repeated configured id is
     * taken only once, because it is removed on its first match.
     */
    private List<Integer> getCategorySortedList(PlaceSearchContext context) {
        List<Integer> sortedCategoryIds = new ArrayList<>();
        List<Integer> categoryIds = new LinkedList<Integer>(context.getExpendedCatIds());
        for (int i = 0; i < CATEGORIES.length; i++) {
            Integer categoryId = Integer.parseInt(CATEGORIES[i]);
            if (categoryIds.contains(categoryId)) {
                sortedCategoryIds.add(categoryIds.remove(categoryIds.indexOf(categoryId)));
            }
        }

        if (categoryIds.size() > 0) {
            sortedCategoryIds.addAll(categoryIds);
        }
        return sortedCategoryIds;
    }

    /**
     * With at most TO_SLICE cells in total, one filter covers inner and adjacent cells. Above
     * that, the shrunken center's cells get the first filter, and the center cells that are inner
     * are removed from the remaining list. The rest is cut into GEO_SLICE parts, with the last
     * part taking the remainder: 10 cells minus 2 center cells leaves 8, split 2, 2 and 4. Putting
     * the center first gives its hits first pick in every round-robin pass.
     */
    private List<Filter> getGeoFilters(PlaceSearchRequest request, PlaceSearchContext context) {
        BoundingBoxSpatial boundingBoxSpatial = context.getBoundingBoxSpatial();
        List<Filter> geoFilters = new ArrayList<>();
        List<String> geohashList = new ArrayList<>();

        geohashList.addAll(boundingBoxSpatial.getGeohashInnerList());
        geohashList.addAll(boundingBoxSpatial.getGeohashAdjacentList());

        if (boundingBoxSpatial.getGeohashInnerList().size() + boundingBoxSpatial.getGeohashAdjacentList().size() > TO_SLICE) {

            List<String> centerGeos = innerGeohashList(request, context);
            if(centerGeos.size() > 0) {
                for(String centerGeohash: centerGeos) {
                    if(boundingBoxSpatial.getGeohashInnerList().contains(centerGeohash)) {
                        // remove(Object) drops one occurrence; a center cell that is only adjacent
                        // stays in the sliced list as well.
                        geohashList.remove(centerGeohash);
                    }
                }

                geoFilters.add(new QueryWrapperFilter(LuceneQueryHelper.createPoiGeohashQuery(centerGeos)));
            }

            // Fewer remaining cells than GEO_SLICE give a slice size of zero, leaving the first
            // filters with empty cell lists and all cells in the last one.
            int geoSize = geohashList.size() / GEO_SLICE;
            for (int i = 0; i < GEO_SLICE; i ++) {
                if (i < GEO_SLICE - 1) {
                    geoFilters.add(new QueryWrapperFilter(LuceneQueryHelper.createPoiGeohashQuery(geohashList
                                                                                                          .subList(i * geoSize, (i + 1) * geoSize))));
                } else {
                    geoFilters.add(new QueryWrapperFilter(LuceneQueryHelper.createPoiGeohashQuery(geohashList
                                                                                                          .subList(i * geoSize, geohashList.size()))));
                }
            }
        } else {
            geoFilters.add(new QueryWrapperFilter(LuceneQueryHelper.createPoiGeohashQuery(geohashList)));
        }
        return geoFilters;
    }

    /**
     * A document counts as inside only when the relation is CONTAINS; its location comes from the
     * searcher's stored POI coordinates.
     */
    private boolean isInBoundingBox(Shape polygonShape, Document doc) throws IOException {
        GeoCode poiLocation = getSearcher().getPOILocation(doc);
        if (polygonShape.relate(GeoShapeHelper.createPoint(new GeoPoint(poiLocation.getLatitude(), poiLocation.getLongitude()))) == SpatialRelation.CONTAINS) {
            return true;
        }
        return false;
    }
}
