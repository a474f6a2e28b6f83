/*
 * Searches places by chain id, where each subclass supplies the ids and the match type. In
 * bounding-box searches, one query is built per non-empty geohash list that BoundingBoxCaculator
 * left in the context. Otherwise the command runs a radius search. In the CN region with admin
 * areas, that is a single admin-limited query. In every other case it is a series of growing radii
 * that stops once the context's docIdMap holds enough documents. Matches accumulate in that shared
 * map, tagged with their match type, and any failure is rethrown as a SEARCH_ERROR.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.BoundingBoxSpatial;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.DocIdMapUtils;
import com.fenvovel.onboard.search.places.config.PlaceRadiusConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

public abstract class BrandTagSearchCommand extends PlaceSearchCommand {

	/**
	 * Radii in miles, tried smallest first. This dense list serves chains with more than 200
	 * indexed documents, and the sparse list below starts wider for smaller chains.
	 */
	static double[] denseDistanceRangeArray = { 1.0, 2.0, 5.0, 10.0, 20.0,
			35.0, 50.0, 80.0 };

	// sparse poi set up
	static double[] sparseDistanceRangeArray = { 20.0, 50.0, 80.0 };

	protected BrandTagSearchCommand(MatchType matchType, boolean required) {
		super(matchType, required);
	}

	@Override
	protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
			ContextWrapper<PlaceSearchContext> contextWrapper,
			ResponseWrapper<PlaceSearchResponse> responseWrapper)
			throws SearchFlowException {

		PlaceSearchContext context = contextWrapper.getContext();
		Collection<String> chainIds = getChainIds(requestWrapper.getRequest(),
				context);
		// CollectionUtils.isEmpty also accepts null. With no chain ids, the command returns
		// without touching the context.
		if(CollectionUtils.isEmpty(chainIds)) {
			return;
		}

		try {
			// This path reads the BoundingBoxSpatial that must already be in the context. When
			// both geohash lists are empty, no query is built and nothing is executed.
			if (context.isBoundingBoxSearch()) {
				List<SearchQuery> searchQueries = buildSearchByBoundingBoxQuery(
						chainIds, requestWrapper.getRequest(), context);
				if(null == searchQueries || searchQueries.isEmpty()) {
					return;
				}
				executeSearchQuery(searchQueries, requestWrapper, contextWrapper,
						responseWrapper);
			} else {
				brandTagRadiusSearchUsingCaching(chainIds, requestWrapper, contextWrapper,
						responseWrapper);
			}
		} catch (Exception e) {
			// Every exception is wrapped, including IOExceptions from the index and runtime
			// errors, so callers only see SearchFlowException.
			throw new SearchFlowException(e, "SEARCH_ERROR");
		}
	}

	/**
	 * Returns the chain ids to search. A null or empty result skips the whole command.
	 */
	protected abstract Collection<String> getChainIds(
			PlaceSearchRequest request,
			PlaceSearchContext context);

	private List<SearchQuery> buildSearchByRadiusQuery(
			Collection<String> chainIds, PlaceSearchRequest request,
			PlaceSearchContext context, double radiusMile) throws IOException {
		List<Long> admin = request.getAdmin();
		List<String> searchBlock = getSchemaPlaceQueryBuilder()
				.getGeohashBlocksByRadius(request.getSearchLat(),
						request.getSearchLon(), radiusMile);
		SearchQuery searchQuery = new SearchQuery(getSchemaPlaceQueryBuilder()
				.getBrandTagQuery(chainIds, searchBlock, admin), matchType);
		return Arrays.asList(searchQuery);
	}
	
	/**
	 * Matches all documents that pass the chain-id filter, then restricts them to the geohash
	 * blocks covering the radius around the search point and to the request's admin areas.
	 */
	private SearchQuery buildSearchByRadiusQuery(
			Filter chainIdFilter, PlaceSearchRequest request,
			PlaceSearchContext context, double radiusMile) throws IOException {
		List<Long> admin = request.getAdmin();
		List<String> searchBlock = getSchemaPlaceQueryBuilder()
				.getGeohashBlocksByRadius(request.getSearchLat(),
						request.getSearchLon(), radiusMile);
		FilteredQuery filteredQuery = new FilteredQuery(new MatchAllDocsQuery(),chainIdFilter);
		SearchQuery searchQuery = new SearchQuery(getSchemaPlaceQueryBuilder()
				.getLocationFilteredQuery(filteredQuery,
						searchBlock, admin), matchType);
		return searchQuery;
	}

	@Override
	protected List<SearchQuery> buildQuery(PlaceSearchRequest request,
			PlaceSearchContext context) throws IOException {
		return null;
	}

	/**
	 * Sums the document frequency of each chain id in the CHAIN_ID field. For example, two chains
	 * with 150 and 80 documents total 230, which makes them hot. Any failure while counting
	 * returns false, so the sparse radii are used.
	 */
	private boolean isHotChain(Collection<String> chainIds,
			PlaceSearchRequest request, PlaceSearchContext context) {
		int chainSize = 0;
		try {
			for(String chainId:chainIds) {
				Term term = getSchemaPlaceQueryBuilder().getTerm("CHAIN_ID",	chainId);
				chainSize +=  getSearcher().getIndexSearcher().getIndexReader()
						.docFreq(term);	
			}
		} catch (Exception e) {
			return false;
		}
		return chainSize > 200;
	}
	
	private void brandTagRadiusSearchUsingCaching(Collection<String> chainIds,
			RequestWrapper<PlaceSearchRequest> requestWrapper,
			ContextWrapper<PlaceSearchContext> contextWrapper,
			ResponseWrapper<PlaceSearchResponse> responseWrapper)
			throws IOException {
		PlaceSearchContext context = contextWrapper.getContext();
		PlaceSearchRequest request = requestWrapper.getRequest();
		Map<Integer, MatchType> docIdMap = context.getDocIdMap();
		// In the CN region with admin areas there is no geohash limit. The recall size is start
		// plus number, raised to MIN_RECALL_SIZE if that is larger, so start 20 and number 10 ask
		// for at least 30.
		if(Region.is(Region.CN) && !request.getAdmin().isEmpty()){
			List<Long> admin = request.getAdmin();
			List<String> emptyBlocks = Collections.emptyList();
			SearchQuery searchQuery = new SearchQuery(getSchemaPlaceQueryBuilder()
					.getChainIdQuery(chainIds, emptyBlocks, admin), Math.max(request.getStartIndex() + request.getNumber(), SmartRadiusPrepareCommand.MIN_RECALL_SIZE));
			List<Integer> docIds = retriveIndex(searchQuery, request, context);
			DocIdMapUtils.putDocIds(docIdMap, docIds, matchType);
			if (requestWrapper.isDebug()) {
				contextWrapper.appendDebugInfo("<"
						+ this.getClass().getSimpleName() + " matchType="
						+ matchType.name() + " docNum=" + docIds.size() + ">");
			}
			return;
		}
		// Documents needed to fill the requested page. For example, start 20 and number 10 give
		// 30.
		int targetMatchNum = request.getNumber() + request.getStartIndex();
		double[] dises;
		if (isHotChain(chainIds, request, context)) {
			dises = denseDistanceRangeArray;
		} else {
			dises = sparseDistanceRangeArray;
		}
		// A street in the query overrides both the dense and the sparse choice with the configured
		// street radii.
		if (contextWrapper.getContext().getQueryIdentifier().containsStreet()) {
			dises = PlaceRadiusConfig.denseDistanceRangeArrayWithStreet;
		}
		
		// CachingWrapperFilter keeps the chain-id match per index segment, so each radius query in
		// the loop reuses it instead of re-evaluating the chain ids.
		Filter chainIdCachedFilter = new CachingWrapperFilter(new QueryWrapperFilter(getSchemaPlaceQueryBuilder().getExactMatchQuery(chainIds, "CHAIN_ID")));
		
		int index = 0;
		for (double radiusMile : dises) {
			SearchQuery searchQuery = buildSearchByRadiusQuery(chainIdCachedFilter, request,
					context, radiusMile);
			List<Integer> docIds = retriveIndex(searchQuery, request, context);
			if (docIds != null && !docIds.isEmpty()) {
				// After the first radius, a wider radius that returns more documents than needed
				// only tops the map up to the target and keeps existing entries. For example, with
				// a target of 30 and 12 documents present, a result of 50 adds unseen documents
				// until the map holds 30. The first radius and small results are added in full.
				if (index > 0 && docIds.size() > targetMatchNum) {
					for (Integer docId : docIds) {
						if (docIdMap.size() >= targetMatchNum) {
							break;
						}
						if (!docIdMap.containsKey(docId)) {
							docIdMap.put(docId, matchType);
						}
					}
				} else {
					DocIdMapUtils.putDocIds(docIdMap, docIds, matchType);
				}
				if (requestWrapper.isDebug()) {
					contextWrapper.appendDebugInfo("<"
							+ this.getClass().getSimpleName() + " matchType="
							+ matchType.name() + " docNum=" + docIds.size()
							+ ">");
				}
			}
			// Stops at the first radius that fills the target. It records that radius as the
			// stopped distance only if it is smaller than the current one. If no radius reaches
			// the target, every radius is tried and the stopped distance is left unchanged.
			if (context.getDocIdMap().size() >= targetMatchNum) {
				if (radiusMile < context.getStoppedDistance()) {
					context.setStoppedDistance(radiusMile);
				}
				break;
			}
			index++;
		}
	}

	private void brandTagRadiusSearch(Collection<String> chainIds,
			RequestWrapper<PlaceSearchRequest> requestWrapper,
			ContextWrapper<PlaceSearchContext> contextWrapper,
			ResponseWrapper<PlaceSearchResponse> responseWrapper)
			throws IOException {
		PlaceSearchContext context = contextWrapper.getContext();
		PlaceSearchRequest request = requestWrapper.getRequest();
		double[] dises;
		if (isHotChain(chainIds, request, context)) {
			dises = denseDistanceRangeArray;
		} else {
			dises = sparseDistanceRangeArray;
		}
		for (double radiusMile : dises) {
			List<SearchQuery> searchQueries = buildSearchByRadiusQuery(chainIds,
					request, context, radiusMile);
			executeSearchQuery(searchQueries, requestWrapper,
					contextWrapper, responseWrapper);
			if (context.getDocIdMap().size() >= request.getNumber()
					+ request.getStartIndex()) {
				if (radiusMile < context.getStoppedDistance()) {
					context.setStoppedDistance(radiusMile);
				}
				break;
			}
		}

	}

	private void brandTagRadiusSearchSmartGeo(Collection<String> chainIds,
			RequestWrapper<PlaceSearchRequest> requestWrapper,
			ContextWrapper<PlaceSearchContext> contextWrapper,
			ResponseWrapper<PlaceSearchResponse> responseWrapper)
			throws IOException {
		PlaceSearchContext context = contextWrapper.getContext();
		PlaceSearchRequest request = requestWrapper.getRequest();
		Query query = getSchemaPlaceQueryBuilder().getExactMatchQuery(chainIds,
				"BRANDTAG");
		query = getSchemaPlaceQueryBuilder()
				.getLocationFilteredQuery(query, request.getAdmin(),context.getSmartGeoQuery());
		executeSearchQuery(
				Arrays.asList(new SearchQuery(query, context
						.getSmartRecallNumber())), requestWrapper,
				contextWrapper, responseWrapper);
	}
	
	/**
	 * Admin areas are not applied here. Inner cells yield a BOUNDINGBOX_INNER query, added first,
	 * and adjacent cells yield a BOUNDINGBOX_ADJACENT query. The returned list is empty when both
	 * cell lists are empty.
	 */
	private List<SearchQuery> buildSearchByBoundingBoxQuery(
			Collection<String> chainIds, PlaceSearchRequest request,
			PlaceSearchContext context) throws IOException {
		BoundingBoxSpatial boundingBoxSpatial = context.getBoundingBoxSpatial();
		List<SearchQuery> queryList = new ArrayList<>();
		if(!CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashInnerList())) {
			Query query = getSchemaPlaceQueryBuilder().getChainIdQuery(chainIds,
					boundingBoxSpatial.getGeohashInnerList(), null);
			queryList.add(new SearchQuery(query, MatchType.BOUNDINGBOX_INNER));
		}
		if(!CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashAdjacentList())) {
			Query query = getSchemaPlaceQueryBuilder().getChainIdQuery(chainIds,
					boundingBoxSpatial.getGeohashAdjacentList(), null);
			queryList.add(new SearchQuery(query, MatchType.BOUNDINGBOX_ADJACENT));
		}

		return queryList;

	}
}
