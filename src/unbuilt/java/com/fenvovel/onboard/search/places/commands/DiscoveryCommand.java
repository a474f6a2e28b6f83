/*
 * Abstract base for place discovery commands, whose subclasses supply a popularity map of place
 * ids to counts, ids from the user's history, and the response builder. doExecute retrieves the
 * map and merges up to two history ids ahead of the popular ids through a priority queue. It keeps
 * at most the requested number and lets buildResponse choose between SUCCESSFUL and FAILED, while
 * a null or empty map yields UNKNOWN. Protected helpers give subclasses a geohash list around the
 * user, category lookups by Lucene term query, and searcher and DAO accessors.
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

/**
 * Base discovery command for all, all subclass should extends it
 */
public abstract class DiscoveryCommand extends SearchFlowCommand<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse>
{

    // default search radius in kilometers (50 miles)
    public static final double STOPPED_RADIUS = 80.45;
    /**
     * One distribution searcher per command instance, returned by getDistributionSearcher; the
     * other searchers come from SearcherFactory on each call.
     */
    private EntityDistributionSearcher searcher = new EntityDistributionSearcher();

    @Override
    protected void doExecute(RequestWrapper<PlaceDiscoverRequest> request, ContextWrapper<PlaceDiscoverContext> context,
            ResponseWrapper<PlaceDiscoverResponse> response) throws SearchFlowException
    {
        try
        {
            // retrieve most popular place IDs
            Map<Integer, Integer> distribution = retrieveDistribution(request.getRequest(), context.getContext());
            // A null or empty distribution skips merging and building entirely and reports
            // UNKNOWN.
            if (distribution != null && !distribution.isEmpty())
            {
                // merge distribution and user history, get final required place IDs and return
                List<Counter> idCount = mergeDistribution(distribution, request, context);
                if (buildResponse(request.getRequest(), context.getContext(), response.getResponse(), idCount))
                {
                    response.getResponse().setStatus(PlaceDiscoverResponse.Status.SUCCESSFUL);
                }
                else
                {
                    response.getResponse().setStatus(PlaceDiscoverResponse.Status.FAILED);
                }
            }
            else
            {
                response.getResponse().setStatus(PlaceDiscoverResponse.Status.UNKNOWN);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Any exception, including those thrown by the subclass hooks, is printed and rethrown
            // wrapped with the code SEARCH_ERROR.
            throw new SearchFlowException(ex, "SEARCH_ERROR");
        }
    }

    protected List<Counter> mergeDistribution(Map<Integer, Integer> distribution, RequestWrapper<PlaceDiscoverRequest> request,
            ContextWrapper<PlaceDiscoverContext> context) throws IOException
    {
        // Counter orders by count descending, so the queue head is always the highest remaining
        // score.
        PriorityQueue<Counter> queue = new PriorityQueue<>(distribution.size());

        // At least one id is always requested; for example, a requested number of 0 becomes 1.
        int limit = Math.max(request.getRequest().getNumber(), 1);

        List<Integer> validUserHistory = detectUserProfile(request.getRequest(), context.getContext(), distribution.keySet(), limit);

        // History ids get scores counting down from Integer.MAX_VALUE, so the first gets MAX_VALUE
        // and the second MAX_VALUE - 1, which keeps their history order at the top of the score
        // range.
        int userCount = Integer.MAX_VALUE;
        for (Integer id : validUserHistory)
        {
            queue.add(new Counter(id, userCount--));
            // Removing the id from the distribution keeps it from being queued a second time with
            // its popularity count; this changes the caller's map.
            distribution.remove(id);
            // add 2 user history place at most
            if (queue.size() >= 2)
            {
                break;
            }
        }

        // The remaining popular ids enter the queue with their own counts as scores.
        for (Map.Entry<Integer, Integer> entry : distribution.entrySet())
        {
            queue.add(new Counter(entry.getKey(), entry.getValue()));
        }
        // For example, a limit of 5 with 3 queued ids gives 3 polls, and a limit of 2 with 10
        // queued ids gives 2.
        int count = Math.min(limit, queue.size());
        List<Counter> idCount = new ArrayList<>(count);
        while (count-- > 0)
        {
            // poll removes the head, so the list comes out in descending score order.
            idCount.add(queue.poll());
        }
        return idCount;
    }

    /**
     * Pairs a place id with a score; its natural ordering puts higher scores first, which the
     * PriorityQueue in mergeDistribution relies on.
     */
    protected class Counter implements Comparable<Counter>
    {
        private int id;
        private int count;

        public Counter(int placeId, int count)
        {
            this.id = placeId;
            this.count = count;
        }

        public int getId()
        {
            return id;
        }

        public int getCount()
        {
            return count;
        }

        @Override
        public int compareTo(Counter counter)
        {
            // count descending order
            if (counter != null)
            {
                // For example, this count 3 against another count 7 gives 4, which is positive, so
                // this counter sorts after the other.
                return counter.count - this.count;
            }
            // A null argument makes this counter compare as greater.
            return 1;
        }
    }

    /**
     * Returns true when the response was filled, which doExecute maps to SUCCESSFUL, and false,
     * which maps to FAILED.
     */
    protected abstract boolean buildResponse(PlaceDiscoverRequest request, PlaceDiscoverContext context, PlaceDiscoverResponse response,
            List<Counter> counters) throws IOException;

    /**
     * Returns place id to count; a null or empty result makes doExecute report UNKNOWN.
     */
    protected abstract Map<Integer, Integer> retrieveDistribution(PlaceDiscoverRequest request, PlaceDiscoverContext context)
            throws IOException;

    /**
     * Receives the popular id set and the required count; mergeDistribution uses only the first
     * two returned ids, in list order.
     */
    protected abstract List<Integer> detectUserProfile(PlaceDiscoverRequest request, PlaceDiscoverContext context, Set<Integer> popularIds,
            int requiredCount);

    protected List<String> getGeohashList(PlaceDiscoverRequest request, PlaceDiscoverContext context)
    {
        double radius = STOPPED_RADIUS;
        // The request radius in meters is used only above 0.1 and is converted to kilometers, so
        // 5000 gives 5.0; otherwise STOPPED_RADIUS applies.
        if (request.getRadiusInMeter() != null && request.getRadiusInMeter() > 0.1d)
        {
            radius = request.getRadiusInMeter() / 1000d;
        }
        return PlaceGeoQueryHelper.getGeohashList(radius, request.getUserLat(), request.getUserLon());
    }

    /**
     * retrieve category information from category ids
     * 
     * @param fields
     *            fields to load
     * @param categoryIds
     *            category ids
     * @return List<Category>
     */
    protected List<Category> getCategories(Collection<String> fields, Collection<Integer> categoryIds) throws IOException
    {
        // Each id runs its own term query on the CATEGORY_ID field and matches are appended in id
        // order, so one id may add zero or several categories.
        List<Category> res = new ArrayList<>(categoryIds.size());
        for (int id : categoryIds)
        {
            TermQuery query = new TermQuery(new Term("CATEGORY_ID", String.valueOf(id)));
            res.addAll(getCategorySearcher().getCategoryByLuceneQuery(query, fields));
        }
        return res;
    }

    protected POISearcher getSearcher()
    {
        // Fetched from SearcherFactory on each call rather than kept in a field.
        return SearcherFactory.getPoiSearcher();
    }

    protected CategorySearcher getCategorySearcher()
    {
        return SearcherFactory.getCategorySearcher();
    }

    protected ChainSearcher getChainSearcher()
    {
        return SearcherFactory.getChainSearcher();
    }

    protected EntityDistributionSearcher getDistributionSearcher()
    {
        return searcher;
    }

    protected SchemaPlaceQueryBuilder getSchemaPlaceQueryBuilder()
    {
        return POISearcher.getSchemaPlaceQueryBuilder();
    }

    protected ActionDao getActionDao()
    {
        return DaoFactory.getInstance().getActionDao();
    }

}
