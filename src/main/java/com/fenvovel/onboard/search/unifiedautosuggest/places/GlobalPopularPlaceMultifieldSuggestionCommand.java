/*
 * Builds a global popular-place query for the multifield search pattern, where a name clause, a
 * country clause and a fixed IMPORTANCE=POPULARCATEGORY term must all match. The name query comes
 * from the superclass, while getGeoQuery ORs the request's own country, boosted, with the
 * countries held in the context. Results are labelled BRAND_GLOBAL_ALLFIELD with GLOBAL scope, and
 * getBoostQuery supplies the landmark boost query from PlaceSuggestionQueryHelper.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class GlobalPopularPlaceMultifieldSuggestionCommand extends PlaceMultifieldSuggestionCommand {

    /**
     * The search pattern is handed unchanged to PlaceMultifieldSuggestionCommand.
     */
    public GlobalPopularPlaceMultifieldSuggestionCommand(PlaceMultifieldSearchPattern searchPattern) {
        super(searchPattern);
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> request, ContextWrapper<SuggestionContext> context,
                                    ResponseWrapper<SuggestionResponse> response) throws IOException, ParseException {
        SuggestionRequest suggestRequest = request.getRequest();
        SuggestionContext suggestContext = context.getContext();

        // All three clauses are MUST, so a document is returned only if it matches the name, lies
        // in a listed country and carries the popular-category importance. An empty geo query,
        // with no request country and no context countries, matches no documents in Lucene and so
        // empties the result.
        BooleanQuery booleanQuery = new BooleanQuery();
        booleanQuery.add(getNameQuery(suggestRequest, suggestContext), BooleanClause.Occur.MUST);
        booleanQuery.add(getGeoQuery(suggestRequest, suggestContext), BooleanClause.Occur.MUST);
        booleanQuery.add(getPopularPlaceTypeQuery(), BooleanClause.Occur.MUST);

        return booleanQuery;
    }

    protected Query getPopularPlaceTypeQuery() {
        // The term text is the enum constant's name, so it matches only index values written as
        // that exact string.
        return new TermQuery(new Term("IMPORTANCE", PoiImportance.POPULARCATEGORY.name()));
    }

    protected Query getGeoQuery(SuggestionRequest request, SuggestionContext context) throws IOException, ParseException
    {
        BooleanQuery geoQuery = new BooleanQuery();

        // Both null checks are needed because a request may carry no location context, or a
        // context without a country; either way only the context countries are added.
        if (request.getLocationContext() != null) {
            ACCountry country = request.getLocationContext().getAcCountry();
            if (country != null) {
                Query tempQuery = new TermQuery(new Term("COUNTRY", country.getIso3Name().toUpperCase()));
                // Boost 5 ranks places in the user's own country above those matched only through
                // the context list; since every clause is SHOULD, any single country match is
                // enough.
                tempQuery.setBoost(5.0f);
                geoQuery.add(tempQuery, BooleanClause.Occur.SHOULD);
            }
        }
        // The loop needs a non-null country list. A country that also appears above gets a second,
        // unboosted clause, so both scores add up.
        for (ACCountry acCountry : context.getCountries()) {
            geoQuery.add(new TermQuery(new Term("COUNTRY", acCountry.getIso3Name().toUpperCase())), BooleanClause.Occur.SHOULD);
        }

        return geoQuery;
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.BRAND_GLOBAL_ALLFIELD;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType() {
        return SuggestionScopeType.GLOBAL;
    }

    protected Query getBoostQuery(SuggestionRequest request, SuggestionContext context) throws IOException, ParseException {
        return PlaceSuggestionQueryHelper.buildLandmarkBoostQuery();
    }

}
