/*
 * Searches for places matching parts of the query words, under the partial match type. It builds a
 * wordgram partial query from the whole query string and the query languages. That query is
 * limited to the geohash cells returned for the search point and to the request's admin area, with
 * the context's smart recall number as the count. The command is skipped whenever a usable earlier
 * hit, a fuzzy-disabled or good admin query, a brand, category or dictionary match, or a
 * non-English CN query is present.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.GeoCode;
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
import com.fenvovel.query.knowledge.cqu.DictBasedQueryParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;

public class PartialWordSearchCommand
    extends PlaceSearchCommand
{
    /**
     * Sets the geohash precision for the location filter. A 4-character cell is about 39 km by 20
     * km at the equator.
     */
    private static final int GEOHASH_LEN = 4;

    public PartialWordSearchCommand()
    {
        super(MatchType.PARTIAL, true);
    }
    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest searchRequest,
            PlaceSearchContext searchContext) throws IOException
    {
        Query partJunctionsQuery = getSchemaPlaceQueryBuilder().getWordgramPartialQuery(Arrays.asList(searchRequest.getQuery()), searchContext.getQueryLangs());
        FilteredQuery finalQuery = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(partJunctionsQuery,
                GeohashHelper.getAdjacentGeohashes(searchRequest.getSearchLat(),searchRequest.getSearchLon(), GEOHASH_LEN), searchRequest.getAdmin());
        return Arrays.asList(new SearchQuery(finalQuery, searchContext.getSmartRecallNumber()));
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> request,
            ContextWrapper<PlaceSearchContext> context, ResponseWrapper<PlaceSearchResponse> response)
    {
        if (context.getContext().isInvalidAddressTag()) 
        {
            return true;
        }
        
        // Earlier hits block the partial search unless every one of them is FAR_AWAY_EXACT. An
        // empty map, or one holding only far-away exact matches, lets it go on, while a single
        // BRANDTAG entry among them makes it skip.
        if (!context.getContext().getDocMap().isEmpty()) 
        {
            for (Map.Entry<Integer, MatchType> entry : context.getContext().getDocMap().entrySet()) 
            {
                if (entry.getValue() != MatchType.FAR_AWAY_EXACT)
                {
                    return true;
                }
            }
        }
        
        // on demand trigger with disable fuzzy
        if (request.getRequest().isDisableFuzzy() 
            || request.getRequest().isGoodAdminQuery())
        {
            return true;
        }
       
        // brand, category or dictionary matches are not searched partially
        if (
             context.getContext().getQueryIdentifier().matchBrandTag()
          || context.getContext().getQueryIdentifier().mightBeCategorySearch()
          || CollectionUtils.isNotEmpty(DictBasedQueryParser.getCacheResult(request.getRequest().getQuery(), new GeoCode(request.getRequest().getSearchLat(), request.getRequest().getSearchLon())).getCandidateList())
          )
        {
            // The dictionary test looks up cached candidates for the raw query at a GeoCode built
            // from the search latitude and longitude. A single non-empty candidate list is enough
            // to skip.
            return true;
        }
        
        // CN: partial match only for English queries
        if ( Region.is(Region.CN) && !context.getContext().getQueryLangs().contains("ENG") ) 
        {
            return true;
        }
        return false;
    }
    
}
