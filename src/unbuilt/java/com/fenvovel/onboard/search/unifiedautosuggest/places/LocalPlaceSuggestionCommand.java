/*
 * Base command for local place suggestions, combining a prefix name query, a geo query and an
 * importance boost into one Lucene query. The name and geo clauses are required and the boost
 * clause is optional, so the boost only changes ranking. Subclasses override single hooks: the
 * landmark command swaps the boost query, and the chain command swaps the name query, while the
 * geo choice stays shared. Results are tagged BRAND_LOCAL in LOCAL scope, and shouldSkipCache
 * returns true.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.datatypes.PoiImportance;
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
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractPlaceSuggestionCommand;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class LocalPlaceSuggestionCommand extends AbstractPlaceSuggestionCommand
{

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws IOException, ParseException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        BooleanQuery querys = new BooleanQuery();
        querys.add(getNameQuery(request, context), BooleanClause.Occur.MUST);
        querys.add(getGeoQuery(request, context), BooleanClause.Occur.MUST);
        // This is SHOULD next to two MUST clauses, so documents without ParentPOI or
        // POPULARCATEGORY importance still match, only with lower scores.
        querys.add(getBoostQuery(request, context), BooleanClause.Occur.SHOULD);
        return querys;
    }

    protected Query getNameQuery(SuggestionRequest request, SuggestionContext context) throws IOException
    {
        // Prefix matching on the name comes from the abstract base.
        return getPrefixNameQuery(request, context);
    }

    protected Query getBoostQuery(SuggestionRequest request, SuggestionContext context) throws IOException,
            ParseException
    {
        BooleanQuery booleanQuery = new BooleanQuery();
        // The term text is the enum constant's name, so the IMPORTANCE field must store those
        // exact names to match.
        Query parentPOI = new TermQuery(new Term("IMPORTANCE", PoiImportance.ParentPOI.name()));
        // A parent POI match weighs three times as much as the popular-category clause, which
        // keeps the default boost of 1.
        parentPOI.setBoost(3.0f);
        booleanQuery.add(parentPOI, BooleanClause.Occur.SHOULD);
        booleanQuery.add(new TermQuery(new Term("IMPORTANCE", PoiImportance.POPULARCATEGORY.name())),
                BooleanClause.Occur.SHOULD);
        return booleanQuery;
    }

    /**
     * Build geo query.
     */
    protected Query getGeoQuery(SuggestionRequest request, SuggestionContext context) throws IOException,
            ParseException
    {
        Query geoQuery = null;
        // Priority order: an admin area in the context wins, then a geo query prepared earlier by
        // PlaceGeoQueryPrepareCommand, then a fresh geohash query around the user's position.
        if (context.getAdminArea() != null)
        {
            geoQuery = PlaceSuggestionQueryHelper.getAdminAllFieldSuggestQuery(context.getAdminArea());
        }
        else if (context.getLocalPlaceGeoQuery() != null)
        {
            geoQuery = context.getLocalPlaceGeoQuery();
        }
        else
        {
            geoQuery = PlaceGeoQueryHelper.getSmartGeoHashQuery(request.getUserLat(), request.getUserLon(),
                    PlaceRadiusConfig.DENSE_FIRST_TIER_RADIUS, PlaceRadiusConfig.NEARBY_MAX_RADIUS,
                    PlaceRadiusConfig.getSuggestDistanceRangeArray());
        }

        return geoQuery;
    }

    @Override
    protected TaskType getTaskType()
    {
        return TaskType.BRAND_LOCAL;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType()
    {
        return SuggestionScopeType.LOCAL;
    }

    @Override
    protected boolean shouldSkipCache()
    {
        // Subclasses inherit true unless they override it: the landmark command keeps it, and the
        // chain command returns false.
        return true;
    }

}
