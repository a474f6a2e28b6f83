/*
 * Runs an exact important-airport search tagged AIRPORT from the expanded queries, narrowed by the
 * request's admin and the context's query languages. After the parent's skip check it runs when
 * the query identifier finds a brand tag, a possible category or a street or admin part, the same
 * gate the fuzzy airport command uses but without its region and length checks.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryIdentifier;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ImportantAirportExactCommand extends PlaceSearchCommand
{

    public ImportantAirportExactCommand()
    {
        super(MatchType.AIRPORT);
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException
    {
        // One query for all expanded forms; unlike the fuzzy airport query it also takes admin and
        // query languages.
        return Arrays.asList(new SearchQuery(POISearcher.getSchemaPlaceQueryBuilder()
                .getExactImportantAirportQuery(context.getExpendedQueries(), request.getAdmin(),context.getQueryLangs()), 0));
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper))
        {
            return true;
        }

        QueryIdentifier queryIdentifier = contextWrapper.getContext().getQueryIdentifier();
        // A detected airport code bypasses the signal check below, so such queries run even with
        // no brand, category or street signal.
        if (queryIdentifier.containsAirportCode())
        {
            return false;
        }

        return !(queryIdentifier.matchBrandTag() || queryIdentifier.mightBeCategorySearch() || queryIdentifier.containsStreetOrAdmin());

    }
}
