/*
 * Finds places along a route by walking its points in segments of growing length, building a band
 * around each segment and searching the index in the geohash cells that cover it. doExecute drives
 * the loop. The optional filter from getFilterQuery is checked once up front, getCoreGeohashes
 * fills a cover-cell set that performFilterQuery reads, and performFilterQuery or performQuery
 * fetches each segment's documents. getInRangeResults turns them into POIs inside the band,
 * deduplicated across segments through a cache and a seen-ID set owned by doExecute. Results
 * accumulate until enough are found, the points run out, the route grows too long or time runs
 * out.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.GeoBandhull;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeoUtil;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.GeohashUtil;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;
import com.fenvovel.onboard.search.places.commands.utils.PlaceSearchTimer;
import com.fenvovel.onboard.search.places.config.PlaceRadiusConfig;
import com.fenvovel.onboard.search.places.config.PlaceRecallSizeConfig;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.search.commons.geohash.CommonGeoHashUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

/**
 * Holds no instance fields; every per-request value is a local of doExecute and is passed down as
 * an argument.
 */
public class AlongRouteSearchCommand extends
        SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {
    /**
     * Fraction of the request's own timeout granted to this search, e.g. a timeout of 5000 yields
     * a budget of 4000.
     */
    private static final double TIMEOUT_PERCENT = 0.8;
    /**
     * Upper bound on the search budget, also used whole when the request carries no start time or
     * timeout.
     */
    private static final long MAX_TIMEOUT = 10000;

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
                             ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {

        PlaceSearchRequest placeSearchRequest = requestWrapper.getRequest();
        PlaceSearchContext placeSearchContext = contextWrapper.getContext();

        // Cache of every POI built from a document, whether accepted or not, so later segments
        // that return the same document skip rebuilding it.
        Map<String, POI> poiMap = new HashMap<String, POI>();
        // IDs of POIs already accepted; later segments skip them so the candidate list holds no
        // duplicates.
        Set<String> seenIds = new HashSet<String>();
        GeoBandhull bandhull = null;
        int searchGeoHashLevel = 1;

        long timerStartTime = requestWrapper.getRequestTime();
        long maxTimeOut = requestWrapper.getMaxTimeout();
        PlaceSearchTimer placeSearchTimer = null;
        // A missing start time or timeout falls back to timing from now with the full cap;
        // otherwise the request's timeout is scaled and capped, e.g. 20000 gives min(10000, 16000)
        // = 10000.
        if (timerStartTime <= 0 || maxTimeOut <= 0) {
            placeSearchTimer = new PlaceSearchTimer(System.currentTimeMillis(), MAX_TIMEOUT);
        } else {
            long actualMaxTimeOut = (long) Math.min(MAX_TIMEOUT, (requestWrapper.getMaxTimeout()) * TIMEOUT_PERCENT);
            placeSearchTimer = new PlaceSearchTimer(timerStartTime, actualMaxTimeOut);
        }

        try {
            // The cell level is the index's maximum POI geohash level, but never finer than 6.
            searchGeoHashLevel = Math.min(GeohashUtil.getPoiGeohashMaxLevel(), 6);

            final List<GeoPoint> routePoints = placeSearchRequest.getRoutePoints();
            // segmentLength sums the legs of the open segment, while routeLength only grows when a
            // segment closes, so the length cap below is tested against whole searched segments.
            double segmentLength = 0.0;
            double routeLength = 0.0;
            // Target length of the current segment; it doubles after each segment up to
            // MAX_SEARCH_ROUTE_LENGTH, so segments near the start are short and later ones cover
            // more road per query.
            double length2Search = PlaceRadiusConfig.ROUTE_START_LENGTH;
            int pointStart = 0;
            // pointIndex is the end point of the leg being added; pointStart marks where the
            // current segment began.
            int pointIndex = 1;
            boolean isFirstSegment = true;
            List<POI> pois = new ArrayList<POI>();

            Set<String> coverGeoCells = new HashSet<String>();
            List<String> coreCells = null;
            STimer.push("detect");
            STimer.push("detectPrepare");
            // Built once per request and reused for every segment; it is null when the context is
            // none of category, chain-ID or keyword search.
            Filter filterQuery = getFilterQuery(placeSearchContext);
            STimer.pop();
            STimer.push("detectExecute");
            // If the filter matches no document anywhere in the index, no segment could return
            // anything, so the search stops here without setting candidates.
            if (null != filterQuery && !isValidFilter(filterQuery)) {
                return;
            }
            STimer.pop();
            STimer.pop();
            int segmentNum = 0;
            while (true) {
                // With fewer than two route points this branch is never taken, and candidates are
                // set to the empty list at once.
                if (pointIndex < routePoints.size()) {
                    STimer.push("Iterate");
                    segmentLength += GeoUtil
                            .getDistance(routePoints.get(pointIndex - 1).getLat(),
                                    routePoints.get(pointIndex - 1).getLon(), routePoints.get(pointIndex).getLat(),
                                    routePoints.get(pointIndex).getLon());
                } else {
                    // exit
                    contextWrapper.getContext().setCandidates(pois);

                    return;
                }

                // Closes the segment when its summed length reaches the target or the final point
                // is reached, e.g. with target L and legs of 0.6L each, the segment closes after
                // its second leg at 1.2L.
                if (segmentLength >= length2Search || pointIndex == routePoints.size() - 1) {
                    segmentNum++;
                    routeLength += segmentLength;
                    segmentLength = 0.0;
                    length2Search *= 2;
                    if (length2Search > PlaceRadiusConfig.MAX_SEARCH_ROUTE_LENGTH) {
                        length2Search = PlaceRadiusConfig.MAX_SEARCH_ROUTE_LENGTH;
                    }

                    // The sublist includes pointIndex, and the next segment starts at that same
                    // point, so consecutive segments share an endpoint and their bands leave no
                    // gap.
                    List<GeoPoint> segmentGeoPoints = routePoints.subList(pointStart, pointIndex + 1);
                    pointStart = pointIndex;

                    // Get geo hash that cover the geo bandhull area
                    STimer.push("calculatingGeohashes");
                    // route width is given in meters; convert to kilometers, then to degrees
                    double geoHashQueryWidth = placeSearchRequest.getRouteWidth() == null ? PlaceRadiusConfig.ROUTE_WIDTH
                            : placeSearchRequest.getRouteWidth() / 1000.0;
                    // A missing route width uses ROUTE_WIDTH as is, without the division by 1000.
                    bandhull = new GeoBandhull(segmentGeoPoints,
                            geoHashQueryWidth * 0.008993203677616635);
                    // Lists the cells at searchGeoHashLevel that overlap the band; simplifyGeohash
                    // then reduces this list before querying.
                    List<String> geohashes = GeohashHelper.getBandhullGeohashes(bandhull, searchGeoHashLevel);
                    STimer.pop();

                    List<String> simpleGeoHash = PlaceGeoQueryHelper.simplifyGeohash(geohashes);

                    // get match docs by geo hash and optional filter
                    Collection<Document> rawResults = null;
                    // Clears coverGeoCells and refills it with each segment point's cell and its
                    // neighbours; performFilterQuery boosts these core cells and adds plain
                    // clauses only for simplified cells outside them.
                    coreCells = getCoreGeohashes(segmentGeoPoints, coverGeoCells, searchGeoHashLevel);

                    // With a filter, one combined query covers the whole segment; without one,
                    // performQuery runs a search per cell.
                    if (null != filterQuery) {
                        rawResults = performFilterQuery(placeSearchRequest, placeSearchContext, simpleGeoHash,
                                filterQuery, placeSearchTimer, coverGeoCells, coreCells, isFirstSegment);
                    } else {
                        rawResults = performQuery(placeSearchRequest, placeSearchContext, simpleGeoHash,
                                placeSearchTimer);
                    }
                    isFirstSegment = false;
                    // The last argument is true only for the first segment, which turns on the
                    // check that drops POIs lying behind the route start.
                    List<POI> hitPois = getInRangeResults(seenIds, poiMap, rawResults, bandhull, placeSearchContext,
                            segmentGeoPoints, segmentNum == 1);
                    pois.addAll(hitPois);
                    // Stops once the accumulated count reaches the requested number; the list can
                    // exceed it because a whole segment's hits are added at once.
                    if (pois.size() >= placeSearchRequest.getNumber()) {
                        contextWrapper.getContext().setCandidates(pois);

                        return;
                    }
                }
                pointIndex++;

                // Once the searched length reaches the route cap, the search stops only if
                // something was found; with no hits it keeps walking the route.
                if (routeLength >= PlaceRadiusConfig.MAX_ENTIRE_ROUTE_LENGTH && pois.size() > 0) {
                    // exit
                    contextWrapper.getContext().setCandidates(pois);

                    return;
                }

                // The timeout is checked once per point after any segment work; performQuery also
                // checks it between cells, but performFilterQuery does not.
                if (placeSearchTimer.isTimeout()) {
                    // exit
                    contextWrapper.getContext().setCandidates(pois);

                    return;
                }

                STimer.pop();
            }
        } catch (Exception e) {
            throw new SearchFlowException(e, "Poi search error");
        }
    }

    /**
     * Runs a separate search per simplified cell in the mode the context selects and concatenates
     * the hits in cell order, leaving duplicates across cells for getInRangeResults to drop.
     * Category and chain-ID searches ask for up to the requested number per cell; keyword searches
     * ask for a fixed 100.
     */
    private Collection<Document> performQuery(PlaceSearchRequest placeSearchRequest,
                                              PlaceSearchContext placeSearchContext, List<String> simpleGeoHash,
                                              PlaceSearchTimer placeSearchTimer) throws Exception {
        List<Document> rawResults = new ArrayList<Document>();
        SchemaPlaceQueryBuilder schemaPlaceQueryBuilder = POISearcher.getSchemaPlaceQueryBuilder();
        for (String geoHash : simpleGeoHash) {
            List<Document> rawResultSub = null;
            if (placeSearchContext.isCategorySearch()) {
                rawResultSub = SearcherFactory.getPoiSearcher().searchCategories(placeSearchContext.getIndexAreas(),
                        placeSearchContext.getExpendedCatIds(), Arrays.asList(geoHash), null,
                        placeSearchRequest.getNumber());
            } else if (placeSearchContext.isKeywordSearch()) {
                Query nameQuery = schemaPlaceQueryBuilder.getPlaceWordGramQuery(placeSearchRequest.getQuery(),
                        placeSearchContext.getQueryLangs(), Arrays.asList(geoHash), null);
                rawResultSub = SearcherFactory.getPoiSearcher().retrieveDocs(placeSearchContext.getIndexAreas(),
                        nameQuery, 100);
            } else if (placeSearchContext.isChainIdSearch()) {
                Query chainIdSearchQuery = schemaPlaceQueryBuilder.getChainIdSearchQuery(
                        placeSearchContext.getChainIds(), Arrays.asList(geoHash), null);
                rawResultSub = SearcherFactory.getPoiSearcher().retrieveDocs(placeSearchContext.getIndexAreas(),
                        chainIdSearchQuery, placeSearchRequest.getNumber());
            }
            rawResults.addAll(rawResultSub);
            // Checked after each cell, so a timeout returns the cells searched so far rather than
            // failing.
            if (placeSearchTimer.isTimeout()) {
                break;
            }
        }
        return rawResults;
    }

    /**
     * Builds one OR query over the segment's cells, restricts it with the filter and runs it once.
     * The first segment's recall is capped by ALONG_ROUTE_FIRST_SEGMENT_RECALL_SIZE; later
     * segments use the searcher's two-argument retrieveDocs.
     */
    private Collection<Document> performFilterQuery(PlaceSearchRequest placeSearchRequest,
                                                    PlaceSearchContext placeSearchContext, List<String> simpleGeoHash,
                                                    Filter filter, PlaceSearchTimer placeSearchTimer,
                                                    Set<String> coverGeoCells, List<String> coreCells,
                                                    boolean isFirstSegment) throws Exception {
        STimer.push("performFilterQuery");
        List<Document> rawResults = new ArrayList<Document>();
        BooleanQuery geoQuery = new BooleanQuery();

        // The batch size grows with the cell count to keep the clause count near the limit, e.g.
        // with a limit of 1024 and 2500 cells, 2500/1024+1 = 3 and boost starts at ceil(2500/3) =
        // 834; with 10 cells the batch size is 1 and boost is 10.
        int splitBatchSize = simpleGeoHash.size() / BooleanQuery.getMaxClauseCount() + 1;
        int boost = (int) Math.round(Math.ceil(1.0 * simpleGeoHash.size() / splitBatchSize));

        // Core cells are added in batches with falling boosts, so documents near the segment's own
        // points score higher. Once boost reaches 0 the remaining core cells get no clause here,
        // e.g. 10 simplified cells and 15 core cells give batches boosted 10 down to 1, and the
        // last 5 core cells are left out.
        for (int i = 0; i < coreCells.size(); i += splitBatchSize) {
            if (boost <= 0)
                break;
            List<String> subGeoList = coreCells.subList(i, Math.min(i + splitBatchSize, coreCells.size()));
            Query subGeoQuery = LuceneQueryHelper.createPoiGeohashQuery(subGeoList);
            subGeoQuery.setBoost(boost--);// used to sort by match quality
            geoQuery.add(subGeoQuery, BooleanClause.Occur.SHOULD);
        }

        // Simplified cells outside the core set get unboosted clauses, so they can still match but
        // rank below core hits.
        for (String geohash : simpleGeoHash) {
            if (!coverGeoCells.contains(geohash)) {
                Query subGeoQuery = LuceneQueryHelper.createPoiGeohashQuery(Arrays.asList(geohash));
                geoQuery.add(subGeoQuery, BooleanClause.Occur.SHOULD);// out
                // of
                // cover
                // cells
            }
        }

        // The filter limits hits to the requested category, chain or name without adding to the
        // score, so ranking comes from the geohash boosts alone.
        FilteredQuery fquery = new FilteredQuery(geoQuery, filter);
        STimer.push("pureSearch");
        List<Document> rawResultSub = null;
        if (isFirstSegment) {
            rawResultSub = SearcherFactory.getPoiSearcher().retrieveDocs(placeSearchContext.getIndexAreas(), fquery,
                    PlaceRecallSizeConfig.ALONG_ROUTE_FIRST_SEGMENT_RECALL_SIZE);
        } else {
            rawResultSub = SearcherFactory.getPoiSearcher().retrieveDocs(placeSearchContext.getIndexAreas(), fquery);
        }
        rawResults.addAll(rawResultSub);
        STimer.pop();
        return rawResults;
    }

    /**
     * Converts documents to POIs and keeps those that have a non-blank name and lie inside the
     * band, skipping IDs already accepted. On the first segment, when it has at least two points,
     * it keeps only POIs lying ahead of the start, judged by a dot product against the leg nearest
     * to them.
     */
    @SuppressWarnings("unused")
    private List<POI> getInRangeResults(Set<String> seenIds, Map<String, POI> poiMap, Collection<Document> documents,
                                        GeoBandhull bandhull, PlaceSearchContext context, List<GeoPoint> segmentGeoPoints,
                                        boolean isFirstSetment) throws IOException {
        STimer.push("retrievePlaces");
        List<POI> pois = new ArrayList<POI>();
        for (Document doc : documents) {
            String poiId = getPlaceId(doc);
            if (seenIds.contains(poiId)) {
                continue;
            }

            POI poi = null;
            // A cached POI was built in an earlier segment but may have been rejected there; a
            // null result is not cached, so it is rebuilt if the document shows up again.
            if (poiMap.containsKey(poiId)) {
                poi = poiMap.get(poiId);
            } else {
                poi = SearcherFactory.getPoiSearcher().retrievePoi(doc, context.getDoc2PoiHelper());
                if (null != poi) {
                    poiMap.put(poiId, poi);
                }
            }

            if (null == poi || StringUtils.isBlank(poi.getName())) {
                continue;
            }

            // The band is the exact geometric test; geohash cells only approximate it, so
            // documents from cell corners outside the band are dropped here.
            if (!bandhull.isContains(poi.getLat(), poi.getLon())) {
                continue;
            }
            if (isFirstSetment && segmentGeoPoints != null && segmentGeoPoints.size() >= 2) {
                STimer.push("calculatingDistance");
                float distance = Float.MAX_VALUE;
                int matchedIndex = 0;

                // Finds the route point nearest the POI; on ties the earlier point is kept.
                for (int i = 0; i < segmentGeoPoints.size(); i++) {
                    GeoPoint g = segmentGeoPoints.get(i);
                    float curDistance = GeoUtil.getDistance(g.getLat(), g.getLon(), poi.getLat(), poi.getLon());
                    if (curDistance < distance) {
                        distance = curDistance;
                        matchedIndex = i;
                    }
                }
                STimer.pop();
                GeoPoint geoPoint1 = null;
                GeoPoint geoPoint2 = null;

                // Picks the leg around the nearest point: the first leg at the start, the last leg
                // at the end, and otherwise the leg ending at that point.
                if (matchedIndex == 0) {
                    geoPoint1 = segmentGeoPoints.get(0);
                    geoPoint2 = segmentGeoPoints.get(1);
                } else if (matchedIndex == segmentGeoPoints.size() - 1) {
                    geoPoint1 = segmentGeoPoints.get(segmentGeoPoints.size() - 2);
                    geoPoint2 = segmentGeoPoints.get(segmentGeoPoints.size() - 1);
                } else {
                    geoPoint1 = segmentGeoPoints.get(matchedIndex - 1);
                    geoPoint2 = segmentGeoPoints.get(matchedIndex);
                }

                // Positive when the POI projects forward from geoPoint1 along the leg, e.g. leg
                // (0,0)→(10,0) and POI (-5,3) give -5*10 + 3*0 = -50, so that POI behind the leg
                // start is dropped.
                long dotProduct = (poi.getIntLat() - geoPoint1.getIntLat())
                        * (geoPoint2.getIntLat() - geoPoint1.getIntLat())
                        + (poi.getIntLon() - geoPoint1.getIntLon()) * (geoPoint2.getIntLon() - geoPoint1.getIntLon());
                // A zero product, a POI exactly abeam geoPoint1, is also dropped.
                if (dotProduct > 0) {
                    pois.add(poi);
                    seenIds.add(poiId);
                }
            } else {
                // Later segments keep every POI inside the band.
                pois.add(poi);
                seenIds.add(poiId);
            }
        }
        STimer.pop();
        return pois;
    }

    /**
     * ORs an exact chain-ID query, when the query identifier matched a brand tag, with a word-gram
     * query over the expanded queries. The fuzzy check runs second, so when both exact and fuzzy
     * tags match, the fuzzy chain IDs are used.
     */
    private Query getNameQuery(PlaceSearchContext placeSearchContext) throws IOException {
        Set<String> chainIds = null;
        if (placeSearchContext.getQueryIdentifier().matchExactBrandTag()) {
            chainIds = placeSearchContext.getQueryIdentifier().getChainIdConf().keySet();
        }
        if (placeSearchContext.getQueryIdentifier().matchFuzzyBrandTag()) {
            chainIds = placeSearchContext.getQueryIdentifier().getFuzzyChainIdConf().keySet();
        }

        List<Query> queries = new ArrayList<Query>();
        // With no brand match chainIds stays null, and only the word-gram clause is combined.
        if (CollectionUtils.isNotEmpty(chainIds)) {
            Query chainIdQuery = POISearcher.getSchemaPlaceQueryBuilder()
                    .getExactMatchQuery(chainIds, "CHAIN_ID");
            queries.add(chainIdQuery);
        }
        Query nameQuery = POISearcher.getSchemaPlaceQueryBuilder()
                .getPlaceWordGramQuery(placeSearchContext.getExpendedQueries(), placeSearchContext.getQueryLangs());
        queries.add(nameQuery);

        return QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD, queries);
    }

    /**
     * Chooses the filter query by search mode, testing category, then chain ID, then keyword. A
     * category search also accepts documents of the chains behind an exactly matched brand.
     */
    private Filter getFilterQuery(PlaceSearchContext context) throws IOException {
        Query query = null;
        if (context.isCategorySearch()) {
            query = POISearcher.getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(context.getExpendedCatIds());
            if (context.getQueryIdentifier().matchExactBrandTag()) {
                Query chainIdQuery = POISearcher.getSchemaPlaceQueryBuilder()
                        .getExactMatchQuery(context.getQueryIdentifier().getChainIdConf().keySet(),
                                "CHAIN_ID");
                query = QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD, query, chainIdQuery);
            }
        } else if (context.isChainIdSearch()) {
            List<String> idConf = new ArrayList<String>();
            for (String key : context.getChainIds()) {
                idConf.add(key);
            }
            query = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(idConf, "CHAIN_ID");

        } else if (context.isKeywordSearch()) {
            query = getNameQuery(context);
        }
        if (null == query) {
            return null;
        }
        // Caching lets isValidFilter and every segment's filtered search reuse the same matched
        // document set instead of evaluating the query again.
        Filter filter = new CachingWrapperFilter(new QueryWrapperFilter(query));// filter
        // cache
        return filter;
    }

    /**
     * Asks whether any document in the index passes the filter, regardless of location.
     */
    private boolean isValidFilter(Filter filter) throws IOException {
        FilteredQuery fquery = new FilteredQuery(new MatchAllDocsQuery(), filter);
        return SearcherFactory.getPoiSearcher().hasHit(fquery);
    }

    /**
     * Collects each point's geohash cell at the given level plus its adjacent cells, in point
     * order and without duplicates. coverCells is cleared first, so when performFilterQuery reads
     * it, it holds only this segment's cells.
     */
    private List<String> getCoreGeohashes(Collection<GeoPoint> geoPoints, Collection<String> coverCells,
                                          int level) {
        STimer.push("getCoreCells");
        coverCells.clear();
        List<String> coreCells = new ArrayList<String>();
        for (GeoPoint geo : geoPoints) {
            Collection<String> cells = CommonGeoHashUtils.getAdjacentGeoHashInclusive(CommonGeoHashUtils
                    .getGeoHash(geo.getLat(), geo.getLon(), level));
            for (String cell : cells) {
                if (!coverCells.contains(cell)) {
                    coverCells.add(cell);
                    coreCells.add(cell);
                }
            }
        }
        STimer.pop();
        return coreCells;
    }

    /**
     * Subclasses may override this to change which stored field identifies a place for the seen
     * set and the cache.
     */
    @SuppressWarnings("unused")
    protected String getPlaceId(Document doc) {
        return doc.get("ID");
    }
}
