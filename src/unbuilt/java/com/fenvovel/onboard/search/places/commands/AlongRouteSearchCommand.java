/*
 * Collects POIs lying along a route for category, chain or keyword searches. The route is walked
 * point by point and cut into groups by accumulated distance. Each group becomes a band around its
 * route points; the band's geohashes are searched one by one, and the hits inside the band are
 * kept. Group lengths start at 1000 and double up to 4 × 1609, and the walk stops once enough
 * candidates are found or, past 100 × 1609 in total, once any exist. Results go to the context's
 * candidates, and any exception is rethrown as a SearchFlowException.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.GeoBandhull;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeoUtil;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.GeohashUtil;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.config.PlaceRadiusConfig;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

public class AlongRouteSearchCommand
        extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    /**
     * Per-geohash recall limit for the filtered category or chain searches.
     */
    private static final int RECALL_SIZE_ONE_GROUP = 50;

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> reqWrap, ContextWrapper<PlaceSearchContext> ctxWrap,
            ResponseWrapper<PlaceSearchResponse> respWrap) throws SearchFlowException {
        PlaceSearchRequest request = reqWrap.getRequest();
        PlaceSearchContext context = ctxWrap.getContext();
        Map<Integer, POI> inputDocIdPoiMap = new HashMap<>();
        Set<Integer> seenPoiDocIds = new HashSet<>();
        try {
            int maxSearchLevelGeoHash = GeohashUtil.getPoiGeohashMaxLevel();

            if (Region.is(Region.CN)) {
                // In CN, the geohash precision used to cover the band is capped at level 6.
                maxSearchLevelGeoHash = Math.min(6, maxSearchLevelGeoHash);
            }

            List<GeoPoint> routePoints = request.getRoutePoints();

            double totalBandhullDistance = 0d;

            double bandhullDistance = 0d;
            double maxBandhullDistance = 1000d;
            // A group spans route points from startBandhullPointIndex to the current index;
            // consecutive groups share their boundary point.
            int startBandhullPointIndex = 0;
            int endBandhullPointIndex = 1;
            int totalGroup = 0;

            List<POI> candidates = new ArrayList<>();

            // direction of the first route section
            GeoPoint startPoint = routePoints.get(0);
            // Needs at least two route points; with fewer, get throws and the catch turns it into
            // a SearchFlowException.
            GeoPoint endPoint = routePoints.get(1);

            // Vector of the first route segment in integer lat and lon units, used only to drop
            // POIs behind the start in the first group.
            int sectionRoutePointXOffset = endPoint.getIntLat() - startPoint.getIntLat();
            int sectionRoutePointYOffset = endPoint.getIntLon() - startPoint.getIntLon();

            Filter filter = null;

            // Category and chain searches get a cached filter built once and reused for every
            // geohash of every group; keyword searches leave it null and use performQuery.
            if (context.isCategorySearch()) {
                Query filterQuery = POISearcher.getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(
                        context.getExpendedCatIds());
                filter = new CachingWrapperFilter(new QueryWrapperFilter(filterQuery));
            } else if (context.isChainIdSearch()) {
                List<String> ids = new ArrayList<>();

                for (Integer id : context.getChainIds()) {
                    ids.add(String.valueOf(id));
                }

                Query filterQuery = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(ids,
                        "CHAIN_ID");
                filter = new CachingWrapperFilter(new QueryWrapperFilter(filterQuery));
            }

            for (int i = endBandhullPointIndex; i < routePoints.size(); i++) {

                GeoPoint startRoutePoint = routePoints.get(i - 1);
                GeoPoint endRoutePoint = routePoints.get(i);
                bandhullDistance += GeoUtil.getDistance(startRoutePoint.getLat(), startRoutePoint.getLon(),
                        endRoutePoint.getLat(), endRoutePoint.getLon());
                // A group closes when its distance reaches the current limit or at the last point.
                // E.g. with segments of 600 each, the total is 600 at i=1 and 1200 ≥ 1000 at i=2,
                // so points 0 to 2 form the first group and the next group starts at point 2.
                if (bandhullDistance >= maxBandhullDistance || i == routePoints.size() - 1) {
                    totalGroup++;
                    totalBandhullDistance += bandhullDistance;

                    GeoBandhull geoBandhull = new GeoBandhull(
                            routePoints.subList(startBandhullPointIndex, i + 1),
                            PlaceRadiusConfig.ROUTE_WIDTH * 0.008993203677616635);

                    List<String> geohashList = GeohashHelper.getBandhullGeohashes(geoBandhull, maxSearchLevelGeoHash);

                    Collection<Integer> resultDocIds = null;

                    if (filter != null) {
                        resultDocIds = performFilterQuery(request, context, geohashList, filter);
                    } else {
                        resultDocIds = performQuery(request, context, geohashList);
                    }

                    // seenPoiDocIds and inputDocIdPoiMap persist across groups, so accepted POIs
                    // are not returned twice and fetched POIs are not reloaded; only the first
                    // group applies the direction test.
                    List<POI> inRouteResults = getInRangeResults(seenPoiDocIds, inputDocIdPoiMap,
                            resultDocIds, geoBandhull, context, startPoint, sectionRoutePointXOffset,
                            sectionRoutePointYOffset, totalGroup == 1);
                    candidates.addAll(inRouteResults);
                    // Stops after the group that brings the total to the requested number; the
                    // list may exceed that number because a whole group is added at once.
                    if (candidates.size() >= request.getNumber()) {
                        break;
                    }
                    bandhullDistance = 0;
                    // The limit goes 1000, 2000, 4000, then 6436 (4 × 1609) for every later group.
                    maxBandhullDistance *= 2;
                    if (maxBandhullDistance > 4d * 1609) {
                        maxBandhullDistance = 4d * 1609;
                    }
                    startBandhullPointIndex = i;
                }
                // totalBandhullDistance grows only when a group closes. Past 100 × 1609, the walk
                // ends if any candidate exists; otherwise it goes on.
                if (totalBandhullDistance >= 100d * 1609) {
                    if (candidates.size() > 0) {
                        break;
                    }
                }
            }
            ctxWrap.getContext().setCandidates(candidates);
        } catch (Exception e) {
            throw new SearchFlowException(e, "Poi search error");
        }
    }

    /**
     * Runs one search per geohash for the search type the context reports and concatenates the doc
     * ids, which may repeat across geohashes.
     */
    private Collection<Integer> performQuery(PlaceSearchRequest request, PlaceSearchContext context,
            List<String> geoHashList) throws Exception {
        Collection<Integer> docs = new ArrayList<>();
        SchemaPlaceQueryBuilder builder = POISearcher.getSchemaPlaceQueryBuilder();
        for (String geohash : geoHashList) {
            List<Integer> keyWordDocs = null;
            // Category and chain searches recall up to the requested number per geohash.
            if (context.isCategorySearch()) {
                keyWordDocs = SearcherFactory.getPoiSearcher()
                        .searchCategories(context.getExpendedCatIds(), Arrays.asList(new String[] { geohash }), null,
                                request.getNumber());
            } else if (context.isKeywordSearch()) {
                // keyword search recalls at most 100 docs per geohash
                Query keywordQuery = builder.getPlaceWordGramQuery(request.getQuery(), context.getQueryLangs(),
                        Arrays.asList(new String[] { geohash }), null);
                keyWordDocs = SearcherFactory.getPoiSearcher().retrieveDocs(keywordQuery, 100);
            } else if (context.isChainIdSearch()) {
                Query keywordQuery = builder.getChainIdSearchQuery(context.getChainIds(),
                        Arrays.asList(new String[] { geohash }), null);
                keyWordDocs = SearcherFactory.getPoiSearcher().retrieveDocs(keywordQuery, request.getNumber());
            }
            docs.addAll(keyWordDocs);
        }
        return docs;
    }

    /**
     * Each geohash query is restricted by the shared category or chain filter and recalls at most
     * 50 docs; the ids are concatenated in geohash order.
     */
    private Collection<Integer> performFilterQuery(PlaceSearchRequest request, PlaceSearchContext context,
            List<String> geoHashList, Filter filter) throws Exception {
        Collection<Integer> docs = new ArrayList<>();
        for (String geohash : geoHashList) {
            Query tempQuery = LuceneQueryHelper.createPoiGeohashQuery(Arrays.asList(new String[] { geohash }));
            FilteredQuery finalQuery = new FilteredQuery(tempQuery, filter);
            List<Integer> keyWordDocs = SearcherFactory.getPoiSearcher().retrieveDocs(finalQuery,
                    RECALL_SIZE_ONE_GROUP);
            docs.addAll(keyWordDocs);
        }
        return docs;
    }

    /**
     * Turns doc ids into POIs inside the band, skipping ones already accepted. A POI that falls
     * outside this band is not marked as seen, so a later group can still accept it.
     */
    private List<POI> getInRangeResults(Set<Integer> seenPoiDocIds, Map<Integer, POI> inputDocIdPoiMap,
            Collection<Integer> resultDocIds, GeoBandhull geoBandhull, PlaceSearchContext context, GeoPoint startPoint,
            int sectionRoutePointXOffset, int sectionRoutePointYOffset, boolean isFirstBandhull) throws IOException {
        List<POI> candidates = new ArrayList<>();
        for (Integer docId : resultDocIds) {
            if (seenPoiDocIds.contains(docId)) {
                continue;
            }
            POI poi = null;
            if (inputDocIdPoiMap.containsKey(docId)) {
                poi = inputDocIdPoiMap.get(docId);
            } else {
                poi = SearcherFactory.getPoiSearcher().retrievePoi(docId, context.getDoc2PoiHelper());
                if (poi != null) {
                    inputDocIdPoiMap.put(docId, poi);
                }
            }
            // Null POIs and those outside the band are dropped.
            if (poi != null && geoBandhull.isContains(poi.getLat(), poi.getLon())) {
                boolean isInFront = true;
                //checking poi direction relate to route.
                if (isFirstBandhull) {
                    // The check below takes the dot product of the POI's offset from the first
                    // route point with the first segment vector; zero or negative means beside or
                    // behind the start. E.g. segment (10, 0) and POI offset (-3, 5) give -30, so
                    // the POI is excluded.
                    int poiRelativeXOffset = poi.getIntLat() - startPoint.getIntLat();
                    int poiRelativeYOffset = poi.getIntLon() - startPoint.getIntLon();
                    //front half
                    // check product  > 0 or < 0.
                    if ((poiRelativeXOffset * sectionRoutePointXOffset + poiRelativeYOffset * sectionRoutePointYOffset)
                            <= 0) {
                        isInFront = false;
                    }
                }

                if (isInFront) {
                    candidates.add(poi);
                    seenPoiDocIds.add(docId);
                }
            }
        }
        return candidates;
    }
}
