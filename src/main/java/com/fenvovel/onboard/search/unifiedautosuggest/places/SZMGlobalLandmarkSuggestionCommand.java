/*
 * Builds the index query for global landmark suggestions on SZM-type input, reusing the rest of
 * the GlobalLandmarkSuggestionCommand flow. The name query ORs together an optional airport-code
 * clause and one of two name clauses. The name clause is an acronym query over the expanded terms
 * when any term is short, and a brand prefix query on the raw query otherwise. The search runs
 * only when the place command policy approves the SZM global command.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class SZMGlobalLandmarkSuggestionCommand extends GlobalLandmarkSuggestionCommand {

    /**
     * Length cut-off: an expansion term of at most this many characters marks the query as
     * SZM-format.
     */
    private static int SZM_EXACT_LENGTH = 3;

    /**
     * get the query to search results for global landmark suggestions
     * @param request
     *      the suggestion request
     * @param suggestionContext
     *      the suggestion context
     * @return
     *      final query down to index layer
     */
    @Override
    protected Query getNameQuery(SuggestionRequest request,SuggestionContext suggestionContext) throws IOException {
        // All clauses are SHOULD, so a document matching either the airport-code clause or the
        // name clause is returned.
        BooleanQuery nameQuery = new BooleanQuery();
        // The airport-code clause is added only when the place query identifier has flagged the
        // query as a possible airport-code prefix.
        if(suggestionContext.getPlaceQueryIdentifier().isPrefixAirportCode()){
            nameQuery.add(SchemaPlaceQueryBuilder.getInstance().getAirportCodeQuery(Arrays.asList(request.getQuery())), BooleanClause.Occur.SHOULD);
        }
        Collection<String> expansionQueries = suggestionContext.getQueryExpansionSetForPlacesSearch();
        boolean isSzmFormatQuery = false;
        // One short term is enough. For expansions {"abcdef", "abc"}, "abc" has length 3 ≤ 3, so
        // the acronym branch is taken and the loop stops.
        for (String queryTerm : expansionQueries){
            if(queryTerm.length() <= SZM_EXACT_LENGTH){
                isSzmFormatQuery = true;
                break;
            }
        }
        if(isSzmFormatQuery){
            // The acronym query covers the whole expansion set, not just the short term that
            // triggered it.
            nameQuery.add(SchemaPlaceQueryBuilder.getInstance().getPlaceAcronymQuery(expansionQueries), BooleanClause.Occur.SHOULD);
        }else{
            // With no short term, the raw request query is matched as a brand prefix using
            // "ACRONYM" as the helper's second argument.
            nameQuery.add(PlaceSuggestionQueryHelper.getBrandPrefixQuery(Arrays.asList(request.getQuery()),
                "ACRONYM"), BooleanClause.Occur.SHOULD);
        }
        return nameQuery;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> request,
                                   ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response){
        SuggestionRequest suggestionRequest = request.getRequest();
        SuggestionContext suggestionContext = context.getContext();
        // Inverts the policy answer: the search is skipped whenever runSZMGlobalPlaceCommand
        // returns false.
        return !placeCommandPolicy.runSZMGlobalPlaceCommand(suggestionRequest, suggestionContext);
    }
}
