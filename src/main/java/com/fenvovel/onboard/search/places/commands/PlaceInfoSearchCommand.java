/*
 * Looks up one place by the request's POI id, under the brand tag match type. It adds all of the
 * searcher's landmark areas as index areas. It then builds one Lucene term query on the id,
 * choosing the TNPOI_ID or ID field from the id's global product list and whether factual mode is
 * on. Ids starting with SI or SH are skipped.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.content.purge.GlobalIdUtil;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.search.Query;

public class PlaceInfoSearchCommand
    extends PlaceSearchCommand
{
    public PlaceInfoSearchCommand()
    {
        super(MatchType.BRANDTAG);
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest searchRequest,
            PlaceSearchContext searchContext) throws IOException
    {
        //add all areas for layer select
        searchContext.addIndexAreas(getSearcher().getLandmarkAreas());

        Query placeIdQuery = null;
        // isDigits is false for null, empty or any non-digit string, so such ids go straight to
        // the ID field. A digit string too large for an int makes toInt return 0, which is then
        // used as the global id.
        if(NumberUtils.isDigits(searchRequest.getPoiId()))
        {
            int globalId = NumberUtils.toInt(searchRequest.getPoiId());
            List<GlobalNaming.ProductKey> smashedPoiResource = GlobalIdUtil.getProduct(globalId);
            // TNPOI_ID is searched only in factual mode when the id's products lack the factual
            // key. For example, id 123 in factual mode without FACTUAL queries TNPOI_ID, while the
            // same id outside factual mode queries ID.
            if(QueryIdentifierHelper.isFactual() && !smashedPoiResource.contains(GlobalNaming.ProductKey.FACTUAL))
            {
                placeIdQuery = LuceneQueryHelper.createTermQuery(searchRequest.getPoiId(), "TNPOI_ID");
            }
            else
            {
                placeIdQuery = LuceneQueryHelper.createTermQuery(searchRequest.getPoiId(), "ID");
            }
        }
        else
        {
            placeIdQuery = LuceneQueryHelper.createTermQuery(searchRequest.getPoiId(), "ID");
        }
        // The count argument is 1 here, where PartialWordSearchCommand passes its smart recall
        // number.
        return Arrays.asList(new SearchQuery(placeIdQuery, 1));
    }
    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> request,
            ContextWrapper<PlaceSearchContext> context, ResponseWrapper<PlaceSearchResponse> response)
    {
        return super.isSkipped(request, context, response)
               || request.getRequest().getPoiId().startsWith("SI")
               || request.getRequest().getPoiId().startsWith("SH");
    }

}
