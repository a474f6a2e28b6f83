/*
 * Base class for global popular-place suggestions. getQuery combines a name-prefix query, a
 * country filter and a subclass-defined place-type query, all of which must match; it reports
 * GLOBAL scope and leaves caching on. Subclasses supply only getPopularPlaceTypeQuery, their task
 * type and their skip rule. The name query searches the two popular-name exact fields, and the geo
 * query ORs the request's country with the context's countries.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractPlaceSuggestionCommand;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public abstract class GlobalPopularPlaceSuggestionCommand extends AbstractPlaceSuggestionCommand {

    /**
     * Index fields searched by getNameQuery; matches in the official field are weighted higher.
     */
    private static final String POPULAR_EXACT = "POPULAR_NAME_EXACT";
    private static final String POPULAR_EXACT_OFFICIAL = "POPULAR_NAME_EXACT_OFFICIAL";

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> request, ContextWrapper<SuggestionContext> context,
                                    ResponseWrapper<SuggestionResponse> response) throws IOException, ParseException {
        SuggestionRequest suggestRequest = request.getRequest();
        SuggestionContext suggestContext = context.getContext();

        BooleanQuery booleanQuery = new BooleanQuery();
        booleanQuery.add(getNameQuery(suggestRequest, suggestContext), BooleanClause.Occur.MUST);
        booleanQuery.add(getGeoQuery(suggestRequest, suggestContext), BooleanClause.Occur.MUST);
        // The type clause is abstract, so each subclass decides which places count as popular, for
        // example a landmark boost query or an IMPORTANCE term, and that choice filters results
        // because the clause is MUST.
        booleanQuery.add(getPopularPlaceTypeQuery(suggestRequest, suggestContext), BooleanClause.Occur.MUST);

        return booleanQuery;
    }

    protected abstract Query getPopularPlaceTypeQuery(SuggestionRequest request, SuggestionContext context) throws IOException, ParseException;

    /**
     * Matches the raw query text as an exact prefix, analysed with the inherited queryAnalyzer,
     * against either popular-name field. Both clauses are SHOULD with no MUST, so a document needs
     * to match only one field.
     */
    protected Query getNameQuery(SuggestionRequest request, SuggestionContext context) throws IOException {
        String query = request.getQuery();

        BooleanQuery safeQuery = new BooleanQuery();
        Query exactOfficialPrefixQuery = LuceneQueryHelper.createExactPrefixQuery(query, POPULAR_EXACT_OFFICIAL, queryAnalyzer);
        // Boost 2 makes a hit on the official name outrank the same hit on the other name field; a
        // document matching both gets both scores.
        exactOfficialPrefixQuery.setBoost(2f);
        safeQuery.add(exactOfficialPrefixQuery, BooleanClause.Occur.SHOULD);
        safeQuery.add(LuceneQueryHelper.createExactPrefixQuery(query, POPULAR_EXACT, queryAnalyzer), BooleanClause.Occur.SHOULD);

        return safeQuery;
    }

    /**
     * Produces a pure OR of COUNTRY terms on upper-cased ISO3 names. For example, a request
     * country and two context countries give three SHOULD clauses, the first boosted to 5. With no
     * country at all the query is empty and, as a MUST clause in getQuery, lets nothing through.
     */
    protected Query getGeoQuery(SuggestionRequest request, SuggestionContext context) throws IOException, ParseException
    {
        BooleanQuery geoQuery = new BooleanQuery();

        if (request.getLocationContext() != null) {
            ACCountry country = request.getLocationContext().getAcCountry();
            if (country != null) {
                Query tempQuery = new TermQuery(new Term("COUNTRY", country.getIso3Name().toUpperCase()));
                tempQuery.setBoost(5.0f);
                geoQuery.add(tempQuery, BooleanClause.Occur.SHOULD);
            }
        }
        for (ACCountry acCountry : context.getCountries()) {
            geoQuery.add(new TermQuery(new Term("COUNTRY", acCountry.getIso3Name().toUpperCase())), BooleanClause.Occur.SHOULD);
        }

        return geoQuery;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType() {
        return SuggestionScopeType.GLOBAL;
    }

    @Override
    protected boolean shouldSkipCache() {
        return false;
    }

}
