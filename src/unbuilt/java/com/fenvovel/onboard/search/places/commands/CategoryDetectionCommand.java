/*
 * Annotates each entity exit in the request with the requested categories found near it and their
 * counts, then returns the exit list in the response. A rest-area exit is matched to the closest
 * rest-area POI, and categories are counted among that POI's children. Any other exit is counted
 * with a geohash query around its location. A category filter map created per doExecute call is
 * shared by all exits. buildQuery returns null here.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.entity.service.model.common.Category;
import com.fenvovel.entity.service.model.v4.EntityExit;
import com.fenvovel.entity.service.model.v4.EntityExitCategory;
import com.fenvovel.entity.service.model.v4.ExitType;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.knowledge.InsensitiveCategoryHelper;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeoUtil;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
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

/**
 * Provides nearby category search service for place search.
 */
public class CategoryDetectionCommand extends PlaceSearchCommand {
	/**
	 * Radius in km used when the request gives none, or gives one outside 10 m to 5100 m.
	 */
	private static final double DEFAULT_RADIUS_IN_KM = 1.0; //km
	private static int REST_AREA_CATEGORY_ID = InsensitiveCategoryHelper.REST_AREA_CATEGORY;
	/**
	 * Most docs fetched per category around a non-rest-area exit; without hard filtering this
	 * bounds the reported count at 20.
	 */
	private static int NEARBY_RECALL_COUNT = 20;
	/**
	 * When true, a category is reported with count 1 if any fetched POI lies within the radius,
	 * and left out otherwise.
	 */
	private boolean radiusHardFiltering = false;

	protected CategoryDetectionCommand(boolean radiusHardFiltering) {
		super(MatchType.CATEGORY_BAND1);
		this.radiusHardFiltering = radiusHardFiltering;
	}

	
	@Override
	protected void doExecute(final RequestWrapper<PlaceSearchRequest> reqWrapper,
			ContextWrapper<PlaceSearchContext> ctxWrapper, ResponseWrapper<PlaceSearchResponse> respWrapper) throws SearchFlowException {
		PlaceSearchRequest request = reqWrapper.getRequest();
		Double radiusInMeter = 0.0;

		// radiusInMeter holds kilometres: 2500 m becomes 2.5, while 8000 m gives 8.0, which is
		// outside 0.01 to 5.1 and falls back to 1.0.
		if(request.getRadiusInMeter()==null){
			radiusInMeter = DEFAULT_RADIUS_IN_KM;
		}else {
			radiusInMeter = request.getRadiusInMeter() / 1000.0;
			if (radiusInMeter < 0.01 || radiusInMeter > 5.1) {
				radiusInMeter = DEFAULT_RADIUS_IN_KM;
			}
		}
		Map<Integer,Filter> filterCache = new HashMap<Integer,Filter>();
		// A failure on one exit is printed and the loop moves on; that exit's categories are not
		// replaced.
		for(EntityExit exit : request.getEntityExitList()){
			try {
				if (exit.getExitType() == ExitType.rest_area) {
					detectRestArea(request, exit, filterCache);
				} else {
					detectExit(request, radiusInMeter, exit, filterCache);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		respWrapper.getResponse().setEntityExitList(request.getEntityExitList());
	}

	protected void detectRestArea(PlaceSearchRequest request, EntityExit entity,Map<Integer,Filter> filterCache) throws IOException {
		POI restArea = getNearbyRestArea(entity.getExitLocation().getLatitude(), entity.getExitLocation().getLongitude());
		// With no rest area nearby, or one without children, the exit is left unchanged.
		if (restArea == null) {
			return;
		}
		String[] children = restArea.getChildrenIds();
		if (children == null || children.length == 0) {
			return;
		}
		// Children are the POIs within the rest area; a TermsFilter over their ID terms restricts
		// each category count to them.
		entity.setEntityId(restArea.getId());
		Term[] terms = new Term[children.length];
		int index = 0;
		for(String child : children){
			terms[index++] = new Term("ID",child);
		}
		CachingWrapperFilter childrenFilter = new CachingWrapperFilter(new TermsFilter(terms));
		Query basicQuery = new FilteredQuery(new MatchAllDocsQuery(),childrenFilter);
		List<EntityExitCategory> exitCategories = new ArrayList<EntityExitCategory>();
		// Counts every matching child per category; categories with no hits are left out.
		for (Integer catId : request.getCatIds()) {
			Filter categoryFilter = getCategoryFilter(catId,filterCache);
			FilteredQuery filteredQuery = new FilteredQuery(basicQuery,categoryFilter);
			int hitNum = getSearcher().hitNum(filteredQuery);
			if (hitNum > 0) {
				addExitCategory(exitCategories, String.valueOf(catId), hitNum);
			}
		}
		entity.setExitCategories(exitCategories);
	}

	protected void detectExit(PlaceSearchRequest request, double radiusInMeter, EntityExit entity,Map<Integer,Filter> filterCache) throws IOException {
		List<EntityExitCategory> exitCategories = new ArrayList<EntityExitCategory>();
		// Every radius argument gets the km value, and this one geohash query is reused for every
		// category.
		Query geohashQuery = PlaceGeoQueryHelper.getSmartGeoHashQuery(entity.getExitLocation().getLatitude(),
				entity.getExitLocation().getLongitude(), radiusInMeter, radiusInMeter,
				new double[]{radiusInMeter});
		for (Integer catId : request.getCatIds()) {
			BooleanQuery query = new BooleanQuery();
			query.add(getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(Arrays.asList(catId)),
					BooleanClause.Occur.MUST);
			query.add(geohashQuery, BooleanClause.Occur.MUST);
			List<Integer> docIds = getSearcher().retrieveDocs(query, NEARBY_RECALL_COUNT);
			if (docIds.size() > 0) {
				int entityCount = 0;
				// Hard filtering scans the fetched hits for the first one within the radius,
				// scaled by 1000 for the distance check, so entityCount ends as 0 or 1.
				if (radiusHardFiltering) {
					// only checks whether any document lies within the radius
					for (int docId : docIds) {
						GeoCode location = this.getSearcher().getPOILocation(docId);

						double distance = GeoUtil.getDistance(location
										.getLatitude(), location.getLongitude(),
								entity.getExitLocation().getLatitude(),
								entity.getExitLocation().getLongitude());
						if (distance <= radiusInMeter * 1000) {
							entityCount++;
							break;
						}
					}
				} else {
					entityCount = docIds.size();
				}
				if (entityCount > 0) {
					addExitCategory(exitCategories, String.valueOf(catId),
							entityCount);
				}
			}
		}
		// Replaces the exit's categories even when the list is empty.
		entity.setExitCategories(exitCategories);
	}

	private void addExitCategory(List<EntityExitCategory> exitCategories, String catId,
			int entityCount) {
		EntityExitCategory exitCat = new EntityExitCategory();
		Category category = new Category();
		category.setId(catId);
		exitCat.setCategory(category);
		exitCat.setEntityCount(entityCount);
		exitCategories.add(exitCat);
	}

	@Override
	protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {
		return null;
	}
	
	/**
	 * Memoizes one caching filter per category id in the map passed from doExecute, so rest-area
	 * exits within one call reuse filters.
	 */
	private Filter getCategoryFilter(int catId,Map<Integer,Filter> filterCache) throws IOException{
		Filter filter = filterCache.get(catId);
		if(filter != null ){
			return  filter ;
		}
		Query q1 = getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(
				Arrays.asList(catId));
		filter = new CachingWrapperFilter(new QueryWrapperFilter(q1));
		filterCache.put(catId,filter);
		return filter;
	}
	

	private POI getNearbyRestArea(double lat, double lon) throws IOException {
		BooleanQuery query = new BooleanQuery();
		// Candidates are rest-area POIs matching the nearest-geohash query for the point. All are
		// loaded and the closest by GeoUtil distance wins; a single match is returned directly and
		// none gives null.
		Query q1 = PlaceGeoQueryHelper.getNearestGeohashQuery(lat, lon);
		Query q2 = getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(
				Arrays.asList(REST_AREA_CATEGORY_ID));

		query.add(q1, BooleanClause.Occur.MUST);
		query.add(q2, BooleanClause.Occur.MUST);
		List<Integer> docIds = getSearcher().retrieveAllDocs(query);
		List<POI> nearbys = getSearcher().retrievePois(docIds, Locale.ENGLISH);
		if (CollectionUtils.isEmpty(nearbys)) {
			return null;
		}
		if (nearbys.size() == 1) {
			return nearbys.iterator().next();
		}
		POI res = null;

		// find the closest one.
		double min = Double.MAX_VALUE;
		for (POI poi : nearbys) {
			double distance = GeoUtil.getDistance(poi.getLat(), poi.getLon(),
					lat, lon);
			if (distance < min) {
				min = distance;
				res = poi;
			}
		}
		return res;
	}

}
