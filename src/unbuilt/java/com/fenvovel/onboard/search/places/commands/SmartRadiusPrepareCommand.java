/*
 * Prepares the geo filter for a radius-based place search and writes its results into the shared
 * PlaceSearchContext rather than returning them. doExecute derives a recall size and a maximum
 * radius from the request, or from a stored stopped distance. When that radius is above 5 km, it
 * runs hit-count probes against the POI index. Keyword searches with few word-gram hits get a
 * loose geo query, and category searches get a narrowed or bounded radius window. If the context
 * then holds no loose geo query, a smart geo query is built from a radius spectrum. isSkipped
 * bypasses the step for bounding-box and polygon requests, and in the CN region for requests that
 * name an admin.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;
import com.fenvovel.onboard.search.places.config.AdaptiveRadiusConfig;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * 'Smart Radius' Search for Poi search And Category Search.
 * - radius list = [1,2,5,10,20,50,80]KM, for good admin queries [2,5,10,20,50,80]KM
 * - if query contains a street, radius is capped at 10km and only [1,2,5,10,20] (admin: [2,5,10,20]) km are searched
 * - keyword search: if number of Wordgram hits <= R_expect, a loose geo query over the max radius is used instead
 * - category search: if the 5km range holds at least R_expect results, shrink to 5km; otherwise use a 5km minimum radius
 *   when fewer than 10 results are found, and the configured first radius when the user gave no radius.
 *
 * R_expect = max(MIN_RECALL_SIZE, searching_number + starting_index)
 */
public class SmartRadiusPrepareCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {
    /**
     * Radius spectra in km passed to getSmartGeoHashQuery. The sparse arrays, chosen for good
     * admin queries, drop the 1 km step. The WithStreet arrays stop at 20 km because street
     * queries cap maxRadius at 10.
     */
    static double[] denseDistanceRangeArray = new double[]{1,2,5,10,20,50,80};
    static double[] sparseDistanceRangeArray = new double[]{2,5,10,20,50,80};
    static double[] denseDistanceRangeArrayWithStreet = new double[]{1,2,5,10,20};
    static double[] sparseDistanceRangeArrayWithStreet = new double[]{2,5,10,20};
    /**
     * 80 km, the last dense entry, used as maxRadius when neither the request nor the context
     * supplies a radius.
     */
    static double defaultRadius      = denseDistanceRangeArray[denseDistanceRangeArray.length-1];//in km
    /**
     * One searcher taken from SearcherFactory when the class loads and shared by both hit-count
     * probes.
     */
    static POISearcher poiSearcher = SearcherFactory.getPoiSearcher();

    /**
     * Floor for the recall size: 100 in the CN region and 50 elsewhere, fixed when the class
     * loads.
     */
    public static int MIN_RECALL_SIZE = Region.is(Region.CN)?100:50;
    /**
     * Integer arithmetic gives 1000 * 1 = 1000, then / 5 = 200; this is the limit argument passed
     * to both hitNum probes.
     */
    public static int MAX_DETECT_SIZE = 1000 * 1/5;

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> input,
                             ContextWrapper<PlaceSearchContext> context,
                             ResponseWrapper<PlaceSearchResponse> output) throws SearchFlowException {
        double maxRadius = defaultRadius;
        PlaceSearchContext ctx = context.getContext();
        PlaceSearchRequest request = input.getRequest();
        double[] spectrumList = null;
        // Recall size is number plus start index, raised to MIN_RECALL_SIZE. For example, number
        // 10 and start 20 give 30, which is lifted to 50 outside CN.
        int geoRecallSize = input.getRequest().getNumber() + input.getRequest().getStartIndex();

        int recallCategorySize = MIN_RECALL_SIZE;
        geoRecallSize = geoRecallSize >= recallCategorySize ? geoRecallSize : recallCategorySize;

        // Admin queries use a fixed recall size
        if(input.getRequest().isGoodAdminQuery()){
            // Replaces the floored value outright, so a good admin query recalls 20 even when
            // number plus start is larger.
            geoRecallSize =  20;
        }


        // Stored before any probing, so later commands see the recall number even if the probes
        // below throw.
        context.getContext().setSmartRecallNumber(geoRecallSize);
        Double userRadius = input.getRequest().getRadiusInMeter();
        // A request radius above 0.1 m wins and is converted to km (3000 m gives 3.0). Otherwise a
        // stopped distance above 0.1, already in km, replaces the 80 km default.
        if (userRadius != null && userRadius > 0.1) {
            maxRadius = userRadius/1000;
        } else if (ctx.getStoppedDistance() > 0.1) {
            maxRadius = ctx.getStoppedDistance();
        }

        // Street queries are limited to 10 km
        boolean queryContainStreet = context.getContext().getQueryIdentifier().containsStreet();

        if(queryContainStreet) {
            // The cap only lowers the radius: 25 km becomes 10, while 3 km stays 3.
            maxRadius = Math.min(maxRadius, 10);
        }


        double minRadius = 0.0;
        // Probes run only for radii above 5 km; at 5 or below, minRadius stays 0 and maxRadius is
        // used unchanged.
        if (maxRadius > 5.0) {
            // Any exception from the probes is swallowed. Whatever was set before the failure
            // stays, and the method continues to the smart geo query step.
            try{
                // Only searches neither flagged as category nor possibly category take the keyword
                // path; all others go to the category branch.
                if (!ctx.isCategorySearch() && !ctx.getQueryIdentifier().mightBeCategorySearch()) {

                    // Non-keyword searches, the CN region and brand-tag matches do no probe, so
                    // they keep the current radius for the smart geo query.
                    if (!ctx.isKeywordSearch()||Region.is(Region.CN)||ctx.getQueryIdentifier().matchBrandTag()) {
                        //in the case, we SKIP simple category,brand query

                    }else{

                        Query wordGramQuery= POISearcher.getSchemaPlaceQueryBuilder().getPlaceWordGramQuery(ctx.getExpendedQueries(),ctx.getQueryLangs());
                        int matchNum= poiSearcher.hitNum(wordGramQuery,MAX_DETECT_SIZE);
                        // No more name hits than the recall size (e.g. 30 hits against 50): a
                        // loose geo query over the full maxRadius is stored. Because it is stored,
                        // the smart geo query at the end of the method is not built.
                        if (matchNum <= geoRecallSize) {
                            //consider filter geo-range
                            Query geoQuery= PlaceGeoQueryHelper.getGeoHashQuery(input.getRequest().getSearchLat(), input.getRequest().getSearchLon(), maxRadius);

                            context.getContext().setLooseGeoQuery(geoQuery);
                        }


                        // Five or more hits mark the query as containing a good name; fewer hits
                        // record the exact count instead, so only one of the two fields is
                        // written.
                        if (matchNum >= 5){
                            context.getContext().getQueryDetection().setContainsGoodName(true);
                        }else{
                            context.getContext().getQueryDetection().setWordGramMatchCount(matchNum);
                        }
                    }
                } else {
                    //category search
                    Collection<Integer> categoryIdCollection =null;
                    // Category ids come from the first non-empty source: expanded ids first, then
                    // exact confidences, then fuzzy ones. If all three are empty, the collection
                    // stays null and is passed on as is.
                    if(CollectionUtils.isNotEmpty(ctx.getExpendedCatIds())){
                        //Expanded Categories
                        categoryIdCollection = ctx.getExpendedCatIds();
                    }else if (CollectionUtils.isNotEmpty(ctx.getQueryIdentifier().getExactCategoryConf())){
                        //in Exact Category Conf
                        categoryIdCollection = getCatIds(ctx.getQueryIdentifier().getExactCategoryConf());
                    } else if (CollectionUtils.isNotEmpty(ctx.getQueryIdentifier().getFuzzyCategoryConf())) {
                        //in Fuzzy Category
                        categoryIdCollection = getCatIds(ctx.getQueryIdentifier().getFuzzyCategoryConf());
                    }

                    Query categoryQuery = POISearcher.getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(categoryIdCollection);
                    Query geoQuery;

                    // Calc 5 KM range as geo field
                    geoQuery = PlaceGeoQueryHelper.getGeoHashQuery(input.getRequest().getSearchLat(), input.getRequest().getSearchLon(), 5.0D);
                    // Both clauses are MUST, so the probe counts category hits within 5 km of the
                    // search point.
                    BooleanQuery query = new BooleanQuery();
                    query.add(categoryQuery, BooleanClause.Occur.MUST);
                    query.add(geoQuery, BooleanClause.Occur.MUST);
                    int matchNum = poiSearcher.hitNum(query,MAX_DETECT_SIZE);

                    // Enough category hits near the search point shrink the radius to 5 km. For
                    // example, a recall size of 50 with 60 hits gives maxRadius 5.
                    if (matchNum >= geoRecallSize) {
                        maxRadius = 5.0D;

                    }else{
                        // Fewer than 10 nearby hits set minRadius to 5 km, which becomes the lower
                        // bound handed to the smart geo query; for example, 4 hits give minRadius
                        // 5.
                        if (matchNum < 10){
                            minRadius = 5.0D;
                        }

                        // Only a request with no radius value at all uses the configured first
                        // radius for these categories, and only when that radius is positive. A
                        // request radius of 0 is not null, so it does not qualify.
                        if(null == userRadius) {
							double hotspotProfileRadius= AdaptiveRadiusConfig.getInstance().getMaxFirstRadiusInKM(categoryIdCollection);
							if(hotspotProfileRadius > 0){
							    maxRadius=hotspotProfileRadius;
							}
						}
                        
                    }
                }
            }catch (Exception ex){
                // do nothing
            }
        }

        // Only when the context holds no loose geo query; keyword searches that stored one above
        // get no smart query.
        if(context.getContext().getLooseGeoQuery()==null){


            if (request.isGoodAdminQuery()){
                spectrumList = sparseDistanceRangeArray;
            }else{
                spectrumList = denseDistanceRangeArray;
            }

            // Street queries switch to the shorter spectra, keeping the admin versus non-admin
            // choice made above.
            if(queryContainStreet){
                spectrumList =  denseDistanceRangeArrayWithStreet;

                if(request.isGoodAdminQuery()){
                    spectrumList = sparseDistanceRangeArrayWithStreet;
                }
            }


            // All radii are in km; the result goes into the context for the later search steps.
            Query smartGeoQuery = PlaceGeoQueryHelper.getSmartGeoHashQuery(input.getRequest().getSearchLat(), input.getRequest().getSearchLon(), minRadius, maxRadius, spectrumList);
            context.getContext().setSmartGeoQuery(smartGeoQuery);

        }



    }

    /**
     * Defers first to the base skip rule, then skips bounding-box and polygon requests. In CN,
     * requests with an empty admin run the step. Requests with an admin skip it, but first store
     * the floored recall number, without the admin override of 20 that doExecute applies.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> input, ContextWrapper<PlaceSearchContext> context, ResponseWrapper<PlaceSearchResponse> output) {
        if (super.isSkipped(input, context, output)) {
            return true;
        }
        PlaceSearchRequest request = input.getRequest();
        if (request.isBoundingBoxSearch() || request.isPolygonSearch()) {
            return true;
        } else if (Region.is(Region.CN)) {
            // CN: skip when an admin is given, only setting the recall number
            if (input.getRequest().getAdmin().isEmpty()) {
                return false;
            }
            int geoRecallSize = input.getRequest().getNumber() + input.getRequest().getStartIndex();
            int recallCategorySize = MIN_RECALL_SIZE;
            geoRecallSize = geoRecallSize >= recallCategorySize ? geoRecallSize : recallCategorySize;
            context.getContext().setSmartRecallNumber(geoRecallSize);
            return true;
        } else {
            return false;
        }

    }

    /**
     * Maps each confidence to its category id in list order, keeping duplicates.
     */
    private List<Integer> getCatIds(List<CategoryConfidence> categoryConfidenceList) {
        List<Integer> catIds = new ArrayList<Integer>(categoryConfidenceList.size());
        Iterator iterator = categoryConfidenceList.iterator();

        while(iterator.hasNext()) {
            CategoryConfidence categoryConfidence = (CategoryConfidence)iterator.next();
            catIds.add(categoryConfidence.getCategory().getCategoryId());
        }

        return catIds;
    }
}
