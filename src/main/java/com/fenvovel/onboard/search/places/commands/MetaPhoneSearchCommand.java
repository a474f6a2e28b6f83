/*
 * Runs a metaphone match for the raw request query around the request's coordinates as one step of
 * the place search flow, with the search itself run by PlaceSearchCommand. buildQuery supplies a
 * single query. Before that, isSkipped decides whether the step runs at all, using flags on the
 * request and what earlier steps left in the shared PlaceSearchContext, above all its doc map.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MetaPhoneSearchCommand extends PlaceSearchCommand
{
    /**
     * Geohash precision of the search area. A length-4 cell is about 39 km by 20 km at the
     * equator, and the query covers the cells returned by getAdjacentGeohashes for the search
     * point.
     */
    private static final int GEOHASH_LEN = 4;


    public MetaPhoneSearchCommand()
    {
        super(MatchType.METAPHONE, true);
    }


    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context)
            throws IOException
    {
        // Builds exactly one SearchQuery from the raw request query as a one-element list. It is
        // limited to the geohash cells around the search lat/lon and to the request's admin, and
        // passes 20 in the place where PackedExactCommand passes the context's smart recall
        // number.
        return Arrays.asList(new SearchQuery(getSchemaPlaceQueryBuilder().getMetaphoneMatchQuery(
                Arrays.asList(request.getQuery()),
                GeohashHelper.getAdjacentGeohashes(request.getSearchLat(), request.getSearchLon(), GEOHASH_LEN),
                request.getAdmin()), 20));
    }


    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        if (contextWrapper.getContext().isInvalidAddressTag())
        {
            return true;
        }
        // Any earlier match other than FAR_AWAY_EXACT skips this step. For example, a map holding
        // one FAR_AWAY_EXACT and one EXACT entry returns true, while a map of only FAR_AWAY_EXACT
        // entries falls through to the checks below.
        if (!contextWrapper.getContext().getDocMap().isEmpty())
        {
            // it means we already find the place. So skip this search engine.
            // Except it is a far away place.
            for (Map.Entry<?, ?> entry : contextWrapper.getContext().getDocMap().entrySet())
            {
                if (entry.getValue() != MatchType.FAR_AWAY_EXACT)
                {
                    return true;
                }
            }
        }
        if (requestWrapper.getRequest().isDisableFuzzy() || requestWrapper.getRequest().isGoodAdminQuery())
        { // no fuzzy search
            return true;
        }

        if (contextWrapper.getContext().getQueryIdentifier().mightBeCategorySearch())
        {
            return true;
        }

        PlaceSearchContext context = contextWrapper.getContext();

        // skip the brand tag search
        if (context.getQueryIdentifier().matchBrandTag())
        {
            return true;
        }

        // skip non-English queries for cn
        if (Region.is(Region.CN) && !context.getQueryLangs().contains("ENG"))
        {
            return true;
        }

        return false;
    }
}
