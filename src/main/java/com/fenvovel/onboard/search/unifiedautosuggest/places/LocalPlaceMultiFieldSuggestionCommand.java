/*
 * Builds local multi-field place suggestions. The search pattern given at construction goes to the
 * multi-field parent, and the inherited name query is combined with a required geo clause. The geo
 * clause reuses the query that PlaceGeoQueryPrepareCommand stores in the context when that step
 * ran earlier in the flow; otherwise it builds the same geohash query from the user's position.
 * Results are tagged BRAND_LOCAL_ALLFIELD with LOCAL scope.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;
import com.fenvovel.onboard.search.places.config.PlaceRadiusConfig;

import java.io.IOException;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class LocalPlaceMultiFieldSuggestionCommand extends PlaceMultifieldSuggestionCommand
{
    
    public LocalPlaceMultiFieldSuggestionCommand(PlaceMultifieldSearchPattern pattern)
    {
        super(pattern);
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws IOException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        
        BooleanQuery querys = new BooleanQuery();
        // Both clauses are MUST, so a hit has to match the name and lie inside the geo area; no
        // boost clause is added here.
        querys.add(getNameQuery(request, context), BooleanClause.Occur.MUST);
        querys.add(getGeoQuery(request, context), BooleanClause.Occur.MUST);
        return querys;
    }

    protected Query getGeoQuery(SuggestionRequest request, SuggestionContext context) throws IOException
    {
        // Unlike LocalPlaceSuggestionCommand there is no admin-area branch, so only the prepared
        // context query or the user's position decides the area.
        if(context.getLocalPlaceGeoQuery() != null)
            return context.getLocalPlaceGeoQuery(); //Based on former command.
        
        // This uses the same radii and distance ranges as PlaceGeoQueryPrepareCommand, so both
        // paths build the query from identical inputs.
        return PlaceGeoQueryHelper.getSmartGeoHashQuery(request.getUserLat(), request.getUserLon(),
                PlaceRadiusConfig.DENSE_FIRST_TIER_RADIUS, PlaceRadiusConfig.NEARBY_MAX_RADIUS,
                PlaceRadiusConfig.getSuggestDistanceRangeArray());
    }

    @Override
    protected TaskType getTaskType()
    {
        return TaskType.BRAND_LOCAL_ALLFIELD;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType()
    {
        return SuggestionScopeType.LOCAL;
    }

    @Override
    protected boolean shouldSkipCache()
    {
        return false;
    }

    

}
