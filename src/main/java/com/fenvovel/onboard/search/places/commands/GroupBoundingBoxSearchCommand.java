/*
 * Runs a category search inside the context's bounding box for group requests, choosing between
 * one combined search and a per-category recall. It builds a single category-id query over the
 * inner and adjacent geohash cells, counts its hits, and either fetches them all at once or hands
 * off to the inherited diversity recall when the count exceeds 200.
 */
package com.fenvovel.onboard.search.places.commands;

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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.search.Query;

/**
 * two-round search in a bounding box.
 * STEP 1 is checking total count.
 * STEP 2 is checking the count of each category.
 */
public class GroupBoundingBoxSearchCommand extends CategoryBoundingBoxSearchCommand
{
    /**
     * Hit-count cut-off for choosing the single search over the per-category recall; also passed
     * to that recall as its per-category limit.
     */
    private static final int MAX_PER_CATEGORY_SEARCH_THRESHOLD = 200;
    /**
     * Total limit passed to the diversity recall.
     */
    private static final int MAX_TOTAL_SEARCH_THRESHOLD = 200;
    /**
     * Reported to the inherited flow through getEnoughResultNumber.
     */
    private static final int MIN_SEARCH_THRESHOLD = 10;

    public GroupBoundingBoxSearchCommand()
    {
        // Results are tagged GROUP1 through the inherited matchType field rather than a superclass
        // constructor argument.
        this.matchType = MatchType.GROUP1;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        // Runs only for requests flagged as group searches; every other request skips this
        // command.
        return !requestWrapper.getRequest().isGroup();
    }

    @Override
    protected int getEnoughResultNumber()
    {
        return MIN_SEARCH_THRESHOLD;
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException
    {
        return null;
    }

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {
        PlaceSearchContext context = contextWrapper.getContext();
        PlaceSearchRequest request = requestWrapper.getRequest();

        try
        {
            // Depends on BoundingBoxSpatial set earlier by GeoLocationCalculator. Any exception in
            // this block leaves as a SearchFlowException tagged "SEARCH_ERROR".
            BoundingBoxSpatial spatial = context.getBoundingBoxSpatial();
            // Copies the inner cells into a new list before appending the adjacent ones, so the
            // spatial object's own list is not extended while the query covers both sets of cells.
            List<String> geohashCells = new ArrayList<>(spatial.getGeohashInnerList());
            geohashCells.addAll(spatial.getGeohashAdjacentList());
            Query categoryIdSearchQuery = getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(context.getExpendedCatIds(), geohashCells, request.getAdmin());

            int totalCount = this.getSearcher().hitNum(categoryIdSearchQuery); //complete query, with GEOHASH COVER
            // Worked case: 150 hits is at or under 200 and is fetched by one search; 350 hits goes
            // to the per-category recall. The count comes from the same query, cells and admin
            // filter that the single search would use.
            if (totalCount <= MAX_PER_CATEGORY_SEARCH_THRESHOLD)
            { //few hits: take them all with a single search

                executeSearchQuery(Arrays.asList(new SearchQuery(categoryIdSearchQuery, 0)), requestWrapper, contextWrapper, responseWrapper);
            }
            else
            { //too many hits: recall per category with diversity
                recallPOIsInBoundingBoxWithDiversity(request, context, MAX_PER_CATEGORY_SEARCH_THRESHOLD, MAX_TOTAL_SEARCH_THRESHOLD);
            }

        }
        catch (Exception e)
        {
            throw new SearchFlowException(e, "SEARCH_ERROR");
        }

    }
}
