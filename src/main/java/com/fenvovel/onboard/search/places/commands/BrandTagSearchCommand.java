/*
 * Finds places that belong to one or more chains, matched on the CHAIN_ID field, and adds them to
 * the document map shared through the search context. Subclasses supply the chain ids, and a null
 * or empty set ends the search at once. A bounding-box search builds one query for the inner
 * geohashes and one for the adjacent geohashes, then hands both to executeSearchQuery. Any other
 * search widens the radius step by step over a configured list of distances, until enough new
 * documents are collected, and records the distance where it stopped. Strict admin mode skips the
 * radius steps and searches the requested admin area in one query, and every failure is rethrown
 * as a SearchFlowException.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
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
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

/**
 * Subclasses only decide which chain ids to search; how those ids are looked up is fixed here.
 */
public abstract class BrandTagSearchCommand extends PlaceSearchCommand {

    protected BrandTagSearchCommand(MatchType matchType, boolean isFilter) {
        super(matchType, isFilter);
    }

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
                             ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchContext context = contextWrapper.getContext();
        Collection<String> chainIds = getChainIds(requestWrapper.getRequest(), context);
        // Returning here leaves both the response and the context unchanged.
        if (CollectionUtils.isEmpty(chainIds)) {
            return;
        }

        try {
            if (context.isBoundingBoxSearch()) {
                List<SearchQuery> searchQueries = buildSearchByBoundingBoxQuery(chainIds,
                        requestWrapper.getRequest(), context);
                // The list is empty when the bounding box has neither inner nor adjacent
                // geohashes.
                if (searchQueries == null || searchQueries.isEmpty()) {
                    return;
                }
                executeSearchQuery(searchQueries, requestWrapper, contextWrapper, responseWrapper);
            } else {
                this.brandTagRadiusSearchUsingCaching(chainIds, requestWrapper, contextWrapper, responseWrapper);
            }
        } catch (Exception e) {
            // IOExceptions and runtime errors alike are wrapped with the same error code.
            throw new SearchFlowException(e, "SEARCH_ERROR");
        }
    }

    /**
     * A null or empty result makes doExecute skip the search.
     */
    protected abstract Collection<String> getChainIds(PlaceSearchRequest request, PlaceSearchContext context);

    /**
     * Covers the radius around the request's search point with geohash blocks and builds a single
     * chain query limited to those blocks and the request's admin.
     */
    private List<SearchQuery> buildSearchByRadiusQuery(Collection<String> chainIds,
                                                       PlaceSearchRequest request, PlaceSearchContext context, double radius) throws IOException {

        List<String> geohashes = GeohashHelper.getGeohashBlocksByRadius(request.getSearchLat(), request.getSearchLon(), radius);

        Query query = getSchemaPlaceQueryBuilder().getBrandTagQuery(chainIds, geohashes, request.getAdmin());
        SearchQuery searchQuery = new SearchQuery(query, this.matchType);
        return Arrays.asList(searchQuery);
    }

    /**
     * A match-all query filtered by the chain filter, then limited by the schema builder to the
     * radius's geohash blocks and the request's admin.
     */
    private SearchQuery buildSearchByRadiusQuery(Filter filter,
                                                 PlaceSearchRequest request, PlaceSearchContext context, double radius) throws IOException {

        List<String> geohashes = GeohashHelper.getGeohashBlocksByRadius(request.getSearchLat(), request.getSearchLon(), radius);
        Query baseQuery = new MatchAllDocsQuery();
        Query query = new FilteredQuery(baseQuery, filter);
        Query schemaQuery = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(query, geohashes, request.getAdmin());
        return new SearchQuery(schemaQuery, this.matchType);
    }

    /**
     * Queries are built inside doExecute instead, so this returns null.
     */
    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {
        return null;
    }

    /**
     * Adds up the index hit counts of all chain ids, and a total above 200 marks the chain as hot.
     * For example, chains with 150 and 60 hits give 210, which is hot. A failed lookup counts as
     * not hot.
     */
    private boolean isHotChain(Collection<String> chainIds, PlaceSearchRequest request, PlaceSearchContext context) {
        int hitNum = 0;
        try {
            for(String chainId : chainIds) {
                Term term = getSchemaPlaceQueryBuilder().getTerm("CHAIN_ID", chainId);
                hitNum += getSearcher().hitNum(term);
            }
        } catch (Exception e) {
            return false;
        }

        return hitNum > 200;
    }

    private void brandTagRadiusSearchUsingCaching(Collection<String> chainIds, RequestWrapper<PlaceSearchRequest> requestWrapper,
                                                 ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws IOException {
        PlaceSearchContext context = contextWrapper.getContext();
        PlaceSearchRequest request = requestWrapper.getRequest();

        // Documents are added to this shared map, alongside the context's doc-id set, so that
        // later radius steps and other commands can see them.
        Map<Document, MatchType> docMap = context.getDocMap();

        // This path only applies when strict admin is on and an admin area was given; an empty
        // admin falls through to the radius steps.
        if (FeatureManager.isStrictAdmin() && !request.getAdmin().isEmpty()) {
            // strict admin mode: search the chain ids within the requested admin area only
            SearchQuery searchQuery = new SearchQuery(
                    getSchemaPlaceQueryBuilder().getChainIdQuery(chainIds, Collections.<String>emptyList(), request.getAdmin()), Math.max(request.getStartIndex() + request.getNumber(), SmartRadiusPrepareCommand.MIN_RECALL_SIZE));
            // The recall size asked for is at least startIndex plus number, and at least
            // MIN_RECALL_SIZE.
            List<Document> docs = retrieveIndex(searchQuery, request, context);
            DocIdMapUtils.putDocs(docMap, context.getDocIds(), docs, this.matchType);
            if (requestWrapper.isDebug()) {
                contextWrapper.appendDebugInfo("<" + this.getClass().getSimpleName() + " matchType=" + this.matchType.name() + " docNum=" + docs.size() + ">");
            }
            return;
        }

        // Only documents added by this command count toward the target, measured against the map
        // size before the loop.
        final int neededNum = request.getNumber() + request.getStartIndex();
        double[] distanceRangeArray = getDistanceRangeArray(chainIds, request, context);
        // Wrapping the chain-id query in a caching filter lets every radius step reuse the same
        // chain matching.
        Filter cachedFilter = new CachingWrapperFilter(new QueryWrapperFilter(getSchemaPlaceQueryBuilder().getExactMatchQuery(chainIds, "CHAIN_ID")));
        int level = 0;
        // Taking this snapshot keeps documents added by earlier commands out of the count.
        int start = docMap.size();
        // widen the radius step by step until enough new documents are collected
        for (double dis : distanceRangeArray) {
            SearchQuery searchQuery = buildSearchByRadiusQuery(cachedFilter, request, context, dis);
            List<Document> docs = this.retrieveIndex(searchQuery, request, context);
            if (docs != null && !docs.isEmpty()) {
                // On a wider step that returns more hits than needed, documents are added one at a
                // time, skipping place ids already in the context, until enough are new. For
                // example, with neededNum 10 and start 5, a second step returning 40 docs stops
                // adding once the map reaches 15. On the first step, or with fewer hits, the whole
                // batch is added.
                if (level > 0 && docs.size() > neededNum) {
                    for (Document doc : docs) {
                        if (docMap.size() - start >= neededNum) {
                            break;
                        }
                        if (!context.getDocIds().contains(this.getPlaceId(doc))) {
                            DocIdMapUtils.putDocs(docMap, context.getDocIds(), Arrays.asList(doc), this.matchType);
                        }
                    }
                } else {
                    DocIdMapUtils.putDocs(docMap, context.getDocIds(), docs, this.matchType);
                }
                if (requestWrapper.isDebug()) {
                    contextWrapper.appendDebugInfo("<" + this.getClass().getSimpleName() + " matchType=" + this.matchType.name() + " docNum=" + docs.size() + ">");
                }
            }

            if (docMap.size() - start >= neededNum) {
                // The stopped distance is only ever lowered, so the context keeps the smallest
                // stop distance across calls.
                if (dis < context.getStoppedDistance()) {
                    context.setStoppedDistance(dis);
                }
                break;
            }

            // The level counts finished steps, so only the first distance adds its whole batch
            // unconditionally.
            ++level;
        }
    }

    private double[] getDistanceRangeArray(Collection<String> chainIds, PlaceSearchRequest request, PlaceSearchContext context) {
        // Street queries use the street range without counting chain hits.
        if (context.getQueryIdentifier().containsStreet()) {
            return PlaceRadiusConfig.denseDistanceRangeArrayWithStreet;
        }

        boolean isHotChain = isHotChain(chainIds, request, context);
        // Nearby-only requests use the near-destination ranges, dense or sparse by hotness.
        if (request.isNearbyOnly()) {
            return isHotChain ? PlaceRadiusConfig.NEAR_DESTINATION_CHAIN_DENSE_DISTANCE_RANGE : PlaceRadiusConfig.NEAR_DESTINATION_CHAIN_SPARSE_DISTANCE_RANGE;
        }

        return isHotChain ? PlaceRadiusConfig.CHAIN_DENSE_DISTANCE_RANGE : PlaceRadiusConfig.CHAIN_SPARSE_DISTANCE_RANGE;
    }

    private List<SearchQuery> buildSearchByBoundingBoxQuery(Collection<String> chainIds, PlaceSearchRequest request, PlaceSearchContext context) throws IOException {
        BoundingBoxSpatial boundingBoxSpatial = context.getBoundingBoxSpatial();
        List<SearchQuery> results = new ArrayList<SearchQuery>();

        // Inner and adjacent cells become separate queries tagged with their own match types
        // instead of this command's, and no admin is applied.
        if (!CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashInnerList())) {
            Query query = getSchemaPlaceQueryBuilder().getChainIdQuery(chainIds, boundingBoxSpatial.getGeohashInnerList(), null);
            results.add(new SearchQuery(query, MatchType.BOUNDINGBOX_INNER));
        }


        if (!CollectionUtils.isEmpty(boundingBoxSpatial.getGeohashAdjacentList())) {
            Query query = getSchemaPlaceQueryBuilder().getChainIdQuery(chainIds, boundingBoxSpatial.getGeohashAdjacentList(), null);
            results.add(new SearchQuery(query, MatchType.BOUNDINGBOX_ADJACENT));
        }
        // The list may be empty, which doExecute treats as nothing to search.
        return results;
    }

}
