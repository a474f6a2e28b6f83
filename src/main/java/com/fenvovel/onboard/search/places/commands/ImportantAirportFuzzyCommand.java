/*
 * Adds a fuzzy airport search over the expanded query forms, tagged AIRPORT_WORDGRAM, but only
 * when the parent allows it, the region is not CN, the query is longer than four characters, and
 * the query identifier found a brand tag, a possible category, or a street or admin part.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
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

import org.apache.lucene.search.Query;

public class ImportantAirportFuzzyCommand extends PlaceSearchCommand
{
    public ImportantAirportFuzzyCommand()
    {
        super(MatchType.AIRPORT_WORDGRAM, true);
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException
    {
        // Built from the expanded queries alone, with no admin or language filter, unlike
        // ImportantAirportExactCommand.
        Query query = POISearcher.getSchemaPlaceQueryBuilder().getImportantAirportFuzzyQuery(context.getExpendedQueries());
        return Arrays.asList(new SearchQuery(query, 5));
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        if (super.isSkipped(requestWrapper,contextWrapper,responseWrapper))
        {
            return true;
        }

        // this fuzzy match is not triggered for CN at all
        if (Region.is(Region.CN))
        {
            return true;
        }
        // short queries are not fuzzy matched
        if (requestWrapper.getRequest().getQuery().length() <= 4)
        {
            return true;
        }
        QueryIdentifier queryIdentifier = contextWrapper.getContext().getQueryIdentifier();
        // Any one of the three signals lets the search run; with none of them the command is
        // skipped.
        return !(queryIdentifier.matchBrandTag() || queryIdentifier.mightBeCategorySearch() || queryIdentifier.containsStreetOrAdmin());
    }
}
