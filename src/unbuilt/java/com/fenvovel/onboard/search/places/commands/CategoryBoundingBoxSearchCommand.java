/*
 * Recalls POIs of the context's expanded categories inside a bounding box or polygon, interleaving
 * hits from several sub-areas and category groups. doExecute picks the recall sizes.
 * recallPOIsInBoundingBoxWithDiversity then builds the area filters and runs one boosted category
 * query per area filter and category slice. It merges those hits round-robin, keeps in selectPOI
 * only the POIs the context shape contains, and stores the doc ids in the context's doc id map
 * under matchType. buildQuery separately supplies inner and adjacent geohash queries.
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
import com.fenvovel.onboard.commons.utils.GeoShapeHelper;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.GeohashUtil;
import com.fenvovel.onboard.commons.utils.LuceneDocHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.places.BoundingBoxSpatial;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.DocIdMapUtils;
import com.fenvovel.onboard.search.places.config.PlaceRecallSizeConfig;
import com.fenvovel.search.commons.types.SearchMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopScoreDocCollector;

/**
 * Provides common search services for place search using specified category
 * within some bounding box.
 * 
 */
public class CategoryBoundingBoxSearchCommand extends PlaceSearchCommand {
	/**
	 * Number of slices the non-center geohash cells are split into when the area is divided.
	 */
	private static int GEO_SLICE = 3;
	/**
	 * Number of groups the expanded category ids are split into when there are more than this
	 * many.
	 */
	private static int CATEGORY_SLICE = 3;
	/**
	 * Threshold on inner plus adjacent cell count (6). Above it the area is divided; at or below
	 * it one filter covers every cell.
	 */
	private static int TO_SLICE = GEO_SLICE * 2;
	/**
	 * Geohash precision used when computing the cells of the shrunken center region.
	 */
	private static int GEOHASH_LEVEL = GeohashUtil.getPoiGeohashMaxLevel();

	public CategoryBoundingBoxSearchCommand() {
		super(MatchType.BOUNDINGBOX_INNER);
	}

	@Override
	protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> reqWrapper,
			ContextWrapper<PlaceSearchContext> ctxWrapper,
			ResponseWrapper<PlaceSearchResponse> respWrapper) {

		// Skips group requests and contexts whose bounding-box spatial is null or empty, so the
		// other methods can use the spatial without null checks.
		return reqWrapper.getRequest().isGroup()
				|| ctxWrapper.getContext().getBoundingBoxSpatial() == null
				|| ctxWrapper.getContext().getBoundingBoxSpatial().isEmpty();
	}

	@Override
	protected List<SearchQuery> buildQuery(PlaceSearchRequest request,
			PlaceSearchContext context) throws IOException {
		BoundingBoxSpatial spatial = context.getBoundingBoxSpatial();
		List<SearchQuery> queries = new ArrayList<SearchQuery>();
		// Inner cells get a query sized to startIndex + number; for example, start 20 and number
		// 10 ask for 30 hits. The adjacent-cell query carries no explicit size. Each query is left
		// out when its cell list is empty, so the returned list can be empty.
		if (!CollectionUtils.isEmpty(spatial.getGeohashInnerList())) {
			queries.add(new SearchQuery(this.getSchemaPlaceQueryBuilder()
					.getCategoryIdSearchQuery(context.getExpendedCatIds(),
							spatial.getGeohashInnerList(), request.getAdmin()),
					MatchType.BOUNDINGBOX_INNER, request.getStartIndex()
							+ request.getNumber()));
		}
		if (!CollectionUtils.isEmpty(spatial.getGeohashAdjacentList())) {
			queries.add(new SearchQuery(this.getSchemaPlaceQueryBuilder()
					.getCategoryIdSearchQuery(context.getExpendedCatIds(),
							spatial.getGeohashAdjacentList(), request
									.getAdmin()), MatchType.BOUNDINGBOX_ADJACENT));
		}
		return queries;
	}

	private Query buildCategoryQuery(Collection<Integer> cats, Filter filter)
			throws IOException {
		BooleanQuery query = new BooleanQuery();
		query.add(getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(cats),
				BooleanClause.Occur.MUST);
		FilteredQuery fquery = new FilteredQuery(query, filter);
		return fquery;
	}

	
	/**
	 * Category ids are required. The optional IMPORTANCE=TOPBRAND clause only raises the score of
	 * top-brand POIs, so they rank first within the filtered area.
	 */
	private Query buildCategoryWithBoostQuery(Collection<Integer> cats, Filter filter)
			throws IOException {
		BooleanQuery query = new BooleanQuery();
		query.add(getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(cats),
				BooleanClause.Occur.MUST);
		query.add(new TermQuery(new Term("IMPORTANCE",PoiImportance.TOPBRAND.name())), BooleanClause.Occur.SHOULD);
		FilteredQuery fquery = new FilteredQuery(query, filter);
		return fquery;
	}

	public List<Integer> retrieveDocsWithOrder(Query query, int limit) throws IOException {
		// Keeps only the limit highest-scoring hits; false tells the collector not to assume
		// documents are scored in doc id order.
		TopScoreDocCollector collector = TopScoreDocCollector.create(limit,false);
		this.getSearcher().getIndexSearcher().search(query, collector);
		List<Integer> docids = LuceneDocHelper.getDocIds(collector.topDocs());
		return docids;
	}
	
	@Override
	protected void doExecute(
			RequestWrapper<PlaceSearchRequest> reqWrapper,
			ContextWrapper<PlaceSearchContext> ctxWrapper,
			ResponseWrapper<PlaceSearchResponse> respWrapper)
			throws SearchFlowException {
		PlaceSearchRequest request = reqWrapper.getRequest();
		PlaceSearchContext context = ctxWrapper.getContext();
		// perQueryRecall caps each area/category query and each merged category list; maxRecall
		// caps the final set. In Onboard mode maxRecall becomes startIndex + number (0 + 10 gives
		// 10); otherwise both equal the configured size.
		int perQueryRecall = PlaceRecallSizeConfig.getBoundingBoxRecallSize(reqWrapper.getRequest().getSearchMode());
		int maxRecall = perQueryRecall;
		if(reqWrapper.getRequest().getSearchMode()== SearchMode.Onboard){
			maxRecall = request.getStartIndex() + request.getNumber() ;
		}
		recallPOIsInBoundingBoxWithDiversity(request, context,
				maxRecall, perQueryRecall);
	}


	protected void recallPOIsInBoundingBoxWithDiversity(PlaceSearchRequest request, PlaceSearchContext context,
			int maxRecall, int perQueryRecallSize) throws SearchFlowException {
		BoundingBoxSpatial spatial = context.getBoundingBoxSpatial();
		//divide the bounding box
		List<Filter> divideFilters = new ArrayList<Filter>();
		List<String> geohashes = new ArrayList<String>();
		geohashes.addAll(spatial.getGeohashInnerList());
		geohashes.addAll(spatial.getGeohashAdjacentList());
		// Divides only when there are more than TO_SLICE cells in all; otherwise one filter spans
		// every inner and adjacent cell.
		if (spatial.getGeohashInnerList().size()
				+ spatial.getGeohashAdjacentList().size() > TO_SLICE) {

			// Cells of the region halfway to the center get their own filter and are taken out of
			// the shared list, so the later slices cover the outer ring. Only center cells also
			// present in the inner list are removed.
			List<String> centerGeohashes = innerGeohashList(request, context);
			if (centerGeohashes.size() > 0) {
				for (String center : centerGeohashes) {
					if (spatial.getGeohashInnerList().contains(center)) {
						geohashes.remove(center);
					}
				}
				Query centerQuery = LuceneQueryHelper
						.createPoiGeohashQuery(centerGeohashes);
				divideFilters.add(new QueryWrapperFilter(centerQuery));
			}
			// Integer division: with 14 remaining cells step is 4, giving slices [0,4), [4,8) and
			// [8,14), the last taking the remainder. With fewer than 3 cells step is 0, so the
			// first two slices are empty and the last holds every cell.
			int step = geohashes.size() / GEO_SLICE;
			for (int j = 0; j < GEO_SLICE; j++) {
				if (j < GEO_SLICE - 1) {
					Query q = LuceneQueryHelper.createPoiGeohashQuery(geohashes.subList(j * step,
							(j + 1) * step));
					divideFilters.add(new QueryWrapperFilter(q));
				} else {
					Query q = LuceneQueryHelper.createPoiGeohashQuery(geohashes.subList(j * step,
							geohashes.size()));
					divideFilters.add(new QueryWrapperFilter(q));
				}
			}
		}else{
			Query query = LuceneQueryHelper.createPoiGeohashQuery(geohashes);
			divideFilters.add(new QueryWrapperFilter(query));
		}

		//split the categories into slices
		List<List<Integer>> allCategoryIdSlices = getCategorySliceList(context);
		List<List<Integer>> resultPerCat = new ArrayList<List<Integer>>();
		for(List<Integer> categorySlice : allCategoryIdSlices){
			// An IOException drops only this slice's results; the remaining slices still run.
			try {
				//recall per query
				List<List<Integer>> catResults = new ArrayList<List<Integer>>();

				// One query per area filter, each returning up to perQueryRecallSize ids ranked by
				// score.
				for(Filter boxFilter : divideFilters){
					Query query = buildCategoryWithBoostQuery(categorySlice,boxFilter);
					List<Integer> docIds = retrieveDocsWithOrder(query,perQueryRecallSize);
					catResults.add(docIds);
				}
				List<Integer> catResultsPerCategory = new ArrayList<Integer>();
				// Takes the head of each area list per round, skipping ids already taken, and
				// consumes the lists through remove(0). Size is checked only between rounds, so
				// the merged list can exceed perQueryRecallSize by up to one less than the number
				// of area lists.
				while (catResultsPerCategory.size() < perQueryRecallSize) {
					boolean allEmtpy = true;
					for (int i = 0; i < catResults.size(); i++) {
						List<Integer> results = catResults.get(i);
						if (!results.isEmpty()){
							Integer resultId = results.remove(0);
							if(!catResultsPerCategory.contains(resultId)) {
								catResultsPerCategory.add(resultId);
							}
							allEmtpy = false;
						}
					}
					if (allEmtpy) {
						break;
					}
				}
				resultPerCat.add(catResultsPerCategory);
			} catch (IOException e) {
			}
		}
		// selectPOI interleaves the per-slice lists into a set, so a POI returned for several
		// slices counts once. The set is then written to the doc id map under the inherited
		// matchType.
		Set<Integer> recalledPOIs = new HashSet<Integer>();
		selectPOI(recalledPOIs, maxRecall, resultPerCat, context.getGeoShape());
		DocIdMapUtils.putDocIds(context.getDocIdMap(),
				recalledPOIs, matchType);
	}

	/**
	 * Takes one doc from each category list per round. The size is checked only between rounds, so
	 * the set can pass recallSize by up to one less than the number of lists. A POI whose location
	 * lookup fails or yields no location is skipped and selection goes on.
	 */
	private void selectPOI(Set<Integer> results, int recallSize,
			List<List<Integer>> docIdsOfCategories, Shape boundingBox) {
		boolean keepWork = true;
		try {
			while (results.size() < recallSize && keepWork) {
				boolean allEmtpy = true;
				for (List<Integer> docs : docIdsOfCategories) {
					if (docs.isEmpty()) {
						continue;
					}
					Integer poiId = docs.remove(0);
					// With a context shape, only POIs the shape relates to as CONTAINS are added,
					// yet rejected ids still mark the round as having work. With no shape every
					// popped id is added.
					if (boundingBox != null) {
						try {
							GeoCode location = this.getSearcher().getPOILocation(poiId);
							if (location != null) {
								Shape centralPoint = GeoShapeHelper.createPoint(new GeoPoint(location.getLatitude(), location.getLongitude()));
								SpatialRelation relation = boundingBox.relate(centralPoint);
								if (relation == SpatialRelation.CONTAINS) {
									results.add(poiId);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						results.add(poiId);
					}
					allEmtpy = false;
				}
				// Stops once a full round found every list empty, even if recallSize was not
				// reached.
				keepWork = !allEmtpy;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	List<String> innerGeohashList(PlaceSearchRequest req, PlaceSearchContext ctx){
		// spatial4j points carry longitude as X and latitude as Y, so they are swapped into
		// GeoPoint's latitude, longitude order.
		Point geoPoint = ctx.getGeoShape().getCenter();
		GeoPoint center = new GeoPoint(geoPoint.getY(),geoPoint.getX());
		// Shrinks the search area halfway toward the center of the context shape. A rectangle from
		// (0,0) to (10,10) with center (5,5) yields a slice from (2.5,2.5) to (7.5,7.5), whose
		// inner cells at GEOHASH_LEVEL are returned.
		if(req.isBoundingBoxSearch()) {
			GeoPoint left = getMidPoint(req.getSearchRectangle().getLeftLowerPoint(), center);
			GeoPoint right = getMidPoint(req.getSearchRectangle().getRightUpperPoint(), center);
			GeoRectangle sliceRect = new GeoRectangle(left,right);
			BoundingBoxSpatial  spatial = BoundingBoxSpatial.getSpatialFromCells(
					GeohashHelper.getBoundingBoxGeohashCells(sliceRect, GEOHASH_LEVEL));
			return spatial.getGeohashInnerList();
		}else{
			// For a polygon, each vertex is moved halfway to the center and the polygon through
			// those midpoints is covered. Edge cells are computed, but only inner cells are
			// returned.
			List<GeoPoint> points = new ArrayList<GeoPoint>();
			for(GeoPoint point : req.getPolygonPoints()){
				GeoPoint mid = getMidPoint(point,center);
				points.add(mid);
			}
			GeoConvexHull sliceConvex = GeoShapeHelper.createPolygon(points);

			List cells = new ArrayList();
			List edgeCells = new ArrayList();
			GeohashHelper.getPolygonGeohashCells(sliceConvex, GEOHASH_LEVEL, cells, edgeCells);
			BoundingBoxSpatial  spatial = BoundingBoxSpatial.getSpatialFromCells(cells, edgeCells);
			return spatial.getGeohashInnerList();
		}
	}

	private GeoPoint getMidPoint(GeoPoint start,GeoPoint end){
		// Plain average of the two latitudes and the two longitudes.
		return new GeoPoint((start.getLat()+end.getLat())/2.0,(start.getLon()+end.getLon())/2.0);
	}

	private List<List<Integer>> getCategorySliceList(PlaceSearchContext context){
		List<List<Integer>> slices = new ArrayList<List<Integer>>();
		// More than CATEGORY_SLICE ids are split into three subList views of a copy, the last
		// taking the remainder: 8 ids give step 2 and slices [0,2), [2,4), [4,8). Up to three ids
		// get one slice each; no ids give no slices, so nothing is recalled.
		if(context.getExpendedCatIds().size() > CATEGORY_SLICE) {
			List temp = new ArrayList(context.getExpendedCatIds());
			int step = context.getExpendedCatIds().size() / CATEGORY_SLICE;
			for (int i = 0; i < CATEGORY_SLICE - 1; i++ ){
				slices.add(temp.subList(i * step, (i + 1) * step));
			}
			slices.add(temp.subList(( CATEGORY_SLICE -1) * step, context.getExpendedCatIds().size()));
		}else{
			 for( Integer catId : context.getExpendedCatIds()){
				 slices.add(Arrays.asList(catId));
			 }
		}
		return slices;
	}

}
