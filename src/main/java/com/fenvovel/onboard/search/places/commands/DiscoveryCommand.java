/*
 * Ranks entity ids for place discovery: a subclass supplies an id-to-count distribution,
 * mergeDistribution puts up to two ids picked from the user profile ahead of it and cuts the list
 * to the requested number, and the subclass turns that list into the response. doExecute sets the
 * response status from the outcome. Helpers convert the request radius into geohashes, fetch
 * categories by id and hand out searchers and a DAO. The context and response are read from the
 * wrappers, so they must already be set, as DiscoveryPrepareCommand does.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceDiscoverContext;
import com.fenvovel.onboard.search.places.PlaceDiscoverRequest;
import com.fenvovel.onboard.search.places.PlaceDiscoverResponse;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.EntityDistributionSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.search.user.insight.data.db.dal.ActionDao;
import com.fenvovel.search.user.insight.data.db.dal.DaoFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;

public abstract class DiscoveryCommand extends
        SearchFlowCommand<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse> {
    /**
     * Default radius for the geohash lookup, passed unchanged in the same unit as the converted
     * request radius.
     */
    public static final double STOPPED_RADIUS = 80.45;

    /**
     * One instance per command, unlike the searchers that are fetched from SearcherFactory on
     * every call.
     */
    private EntityDistributionSearcher searcher = new EntityDistributionSearcher();

    @Override
    protected void doExecute(RequestWrapper<PlaceDiscoverRequest> requestWrapper,
                             ContextWrapper<PlaceDiscoverContext> contextWrapper,
                             ResponseWrapper<PlaceDiscoverResponse> responseWrapper) throws SearchFlowException {
        // Every exception, checked or unchecked, is printed and rethrown as a SearchFlowException
        // with code SEARCH_ERROR.
        try {
            Map<Integer, Integer> distribution = retrieveDistribution(requestWrapper.getRequest(), contextWrapper.getContext());
            // A null or empty distribution gives status UNKNOWN and skips mergeDistribution, whose
            // PriorityQueue would reject a capacity of zero.
            if (distribution != null && !distribution.isEmpty()) {
                if (buildResponse(contextWrapper.getContext(), responseWrapper.getResponse(), mergeDistribution(distribution, requestWrapper, contextWrapper))) {
                    responseWrapper.getResponse().setStatus(PlaceDiscoverResponse.Status.SUCCESSFUL);
                } else {
                    responseWrapper.getResponse().setStatus(PlaceDiscoverResponse.Status.FAILED);
                }
            } else {
                responseWrapper.getResponse().setStatus(PlaceDiscoverResponse.Status.UNKNOWN);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SearchFlowException(e, "SEARCH_ERROR");
        }
    }

    /**
     * Example: distribution {5:10, 7:3, 9:8}, number 2 and profile ids [7] queue (7, MAX_VALUE),
     * (5, 10), (9, 8) and return [7, 5]; with number 0 only [7] is returned.
     */
    protected List<Counter> mergeDistribution(Map<Integer, Integer> distribution,
                                              RequestWrapper<PlaceDiscoverRequest> requestWrapper,
                                              ContextWrapper<PlaceDiscoverContext> contextWrapper) throws IOException {
        PriorityQueue poiResult = new PriorityQueue(distribution.size());

        // A requested number of zero still yields one result.
        int size = Math.max(requestWrapper.getRequest().getNumber(), 1);

        List<Integer> priorityUserIds = detectUserProfile(requestWrapper.getRequest(),
                contextWrapper.getContext(),
                distribution.keySet(),
                size);

        // Profile ids get counts MAX_VALUE, then MAX_VALUE - 1, so they poll out first and in the
        // order detectUserProfile gave them.
        int priority = Integer.MAX_VALUE;
        for (Integer item : priorityUserIds) {
            poiResult.add(new Counter(item, priority--));
            // Removing the id stops it from being queued again with its real count; this changes
            // the map that retrieveDistribution returned.
            distribution.remove(item);

            // At most two profile ids are promoted, and later ones keep only their real counts, if
            // they have any. A profile id missing from the distribution is still queued.
            if (poiResult.size() >= 2) {
                break;
            }
        }

        for (Map.Entry<Integer, Integer> entry : distribution.entrySet()) {
            poiResult.add(new Counter(entry.getKey(), entry.getValue()));
        }

        // poll returns the Counter that compareTo ranks lowest, which is the one with the highest
        // count.
        int returnSize = Math.min(size, poiResult.size());
        List<Counter> result = new ArrayList<Counter>(returnSize);
        while (returnSize-- > 0) {
            result.add((Counter) poiResult.poll());
        }
        return result;
    }

    protected abstract Map<Integer, Integer> retrieveDistribution(PlaceDiscoverRequest request,
                                                                  PlaceDiscoverContext context) throws IOException;

    protected abstract boolean buildResponse(PlaceDiscoverContext context, PlaceDiscoverResponse response,
                                             List<Counter> distributionCount) throws IOException;

    protected abstract List<Integer> detectUserProfile(PlaceDiscoverRequest request,
                                                       PlaceDiscoverContext context,
                                                       Set<Integer> distributionIds,
                                                       int size);

    protected List<String> getGeohashList(PlaceDiscoverRequest request,
                                          PlaceDiscoverContext context) {
        double radius = STOPPED_RADIUS;
        // A radius above 0.1 m is converted to kilometers, so 5000 becomes 5.0; null or smaller
        // values keep STOPPED_RADIUS.
        if (request.getRadiusInMeter() != null && request.getRadiusInMeter() > 0.1) {
            radius = 1d * request.getRadiusInMeter() / 1000; //kilometers
        }
        return PlaceGeoQueryHelper.getGeohashList(radius, request.getUserLat(), request.getUserLon());
    }

    /**
     * Runs one term query on CATEGORY_ID per id and appends the results in catIds order; each
     * lookup may add any number of categories, and a repeated id is looked up and added again.
     */
    protected List<Category> getCategories(Collection<String> langs, Collection<Integer> catIds) throws IOException {
        List<Category> ret = new ArrayList<Category>(catIds.size());
        for (int catId : catIds) {
            TermQuery mainCatQuery = new TermQuery(new Term("CATEGORY_ID", String.valueOf(catId)));

            ret.addAll(getCategorySearcher().getCategoryByLuceneQuery(mainCatQuery, langs));
        }

        return ret;
    }

    protected POISearcher getSearcher() {
        return SearcherFactory.getPoiSearcher();
    }

    protected CategorySearcher getCategorySearcher() {
        return SearcherFactory.getCategorySearcher();
    }

    protected ChainSearcher getChainSearcher() {
        return SearcherFactory.getChainSearcher();
    }

    protected EntityDistributionSearcher getDistributionSearcher() {
        return searcher;
    }

    protected SchemaPlaceQueryBuilder getSchemaPlaceQueryBuilder() {
        return POISearcher.getSchemaPlaceQueryBuilder();
    }

    protected ActionDao getActionDao() {
        return DaoFactory.getInstance().getActionDao();
    }

    /**
     * compareTo puts larger counts first and ranks any Counter after null.
     */
    protected class Counter implements Comparable<Counter> {
        private int id;
        private int count;

        public Counter(int id, int count) {
            this.id = id;
            this.count = count;
        }

        public int getId() {
            return id;
        }

        public int getCount() {
            return count;
        }

        @Override
        public int compareTo(Counter target) {
            if (target != null) {
                return target.count - this.count;
            } else {
                return 1;
            }
        }
    }
}
