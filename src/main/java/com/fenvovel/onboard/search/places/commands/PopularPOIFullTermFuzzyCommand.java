/*
 * Runs the parent's popular-POI fuzzy search with the exact-name fuzzy query as the required part,
 * and only for short queries.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.io.IOException;

import org.apache.lucene.search.Query;

public class PopularPOIFullTermFuzzyCommand extends PopularPOIFuzzyCommand
{
    private static int QUERY_TOKEN_LIMIT = 3;

    @Override
    protected Query generateWhatQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException
    {
        // Uses the parent's field choice, so the what query targets POPULAR_NAME_EXACT or
        // NAME_EXACT.
        return getExactFuzzyQuery(request, context);
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper))
        {
            return true;
        }
        else if (contextWrapper.getContext().getPlaceSearchRewroteQuery().getSimpleTokenList().size() > QUERY_TOKEN_LIMIT)
        {
            return true;
        }
        return false;
    }
}
