/*
 * Looks up one place directly by its POI id. It builds a single term query on the "ID" field, and
 * hits are recorded with the BRANDTAG match type. Ids beginning with "SI" are skipped.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.search.Query;

public class PlaceInfoSearchCommand
        extends PlaceSearchCommand {

    public PlaceInfoSearchCommand() {
        // BRANDTAG is the match type recorded for the hits of this lookup whenever the query does
        // not carry its own.
        super(MatchType.BRANDTAG);
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context)
            throws IOException {
        // A term query matches the id exactly, with no analysis, so only the document stored under
        // that precise id is found.
        Query query = LuceneQueryHelper.createTermQuery(request.getPoiId(), "ID");
        return Arrays.asList(new SearchQuery(query, 1));
    }

    @Override
    protected boolean isSkipped(
            RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> context, ResponseWrapper<PlaceSearchResponse> response) {
        if (super.isSkipped(request, context, response)){
            return true;
        }
        
        String poiId = request.getRequest().getPoiId();
        // getPoiId must be non-null at this point; PlaceInfoRequestValidator throws on a null or
        // empty id. Ids with this prefix are not looked up.
        if (poiId.startsWith("SI")){
            return true;
        }
        return false;
    }
}
