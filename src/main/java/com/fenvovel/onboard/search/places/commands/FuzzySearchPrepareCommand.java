/*
 * Prepares per-request data that the fuzzy commands read from the context's rewrite object. It
 * stores the fuzzy-expanded queries first, then the StandardAnalyzer tokens of the query. It then
 * stores any contextual spell-check candidates found for the full query near the search location.
 * For queries longer than four tokens, it sets the disable-fuzzy-by-contextual flag when the spell
 * checker gives no candidates or when there are no full-matched candidates.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryRewriter;
import com.fenvovel.query.knowledge.spellchecker.PlaceNameContextualSpellChecker;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;

/**
 * Prepares the rewritten queries, simple tokens and contextual spell-check candidates used by the fuzzy searches.
 */
public class FuzzySearchPrepareCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {
    /**
     * Token count above which a long query must be backed by contextual spell-check candidates.
     * With 5 tokens the checks apply; with 4 they do not.
     */
    private final static int CONTEXTUAL_QUERY_TOKEN_LIMIT= 4;
    /**
     * One spell checker per command instance, reused for every request this instance handles.
     */
    PlaceNameContextualSpellChecker placeNameContexualSpellChecker= new PlaceNameContextualSpellChecker();
    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
                             ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper)
        throws SearchFlowException {
        final PlaceSearchRequest request = requestWrapper.getRequest();
        final PlaceSearchContext context = contextWrapper.getContext();
        String query = request.getQuery();
        //create a set of expanded queries to apply fuzziness over them
        Collection<String> expendedQueriesForFuzzyCommand = QueryRewriter
            .rewriteForFuzzyCommand(query, contextWrapper.getContext().getNearByCountries(),
                contextWrapper.getContext().getQueryLangs());
        context.getPlaceSearchRewroteQuery().setExpandedQueriesForFuzzyCommand(expendedQueriesForFuzzyCommand);
        //set simple tokenized query list
        try {
            // Spell checking and the disable checks come after tokenizing inside the try. If
            // tokenizing throws an IOException, all of them are skipped and the command still
            // returns normally.
            List<String> simpleTokenizedQueryTerms = simpleTokenizeQuery(request, context);
            context.getPlaceSearchRewroteQuery().setSimpleTokenList(simpleTokenizedQueryTerms);
            //run contextual spell-checker for the full query string
            final GeoCode userLocation = new GeoCode(request.getSearchLat(), request.getSearchLon());
            // The query is checked as a whole at the request's coordinates, with null passed as
            // the third argument.
            Collection contextualSpellCheckCandidateList=placeNameContexualSpellChecker.contextualSpellCheck(query, userLocation, null);
            // Candidates are stored only when non-empty; otherwise the setter is not called.
            if (CollectionUtils.isNotEmpty(contextualSpellCheckCandidateList)){
                context.getPlaceSearchRewroteQuery().setContextualSpellCheckCandidateList(contextualSpellCheckCandidateList);
            }
            if (simpleTokenizedQueryTerms.size() > CONTEXTUAL_QUERY_TOKEN_LIMIT) {
                if (CollectionUtils.isEmpty(contextualSpellCheckCandidateList)) { //contextual spell-checker doesn't come up with any result
                    context.getPlaceSearchRewroteQuery().setDisableFuzzyByContextual(true);
                }
                // This check reads the full-matched list from the context, not the local
                // candidates, so it depends on what the rewrite object holds at this point. Either
                // check alone is enough to set the flag.
                if (CollectionUtils.isEmpty(context.getPlaceSearchRewroteQuery().getFullMatchedContextualSpellCheckCandidateList())) {//contextual spell-checker doesn't come up with any full matched candidates
                    context.getPlaceSearchRewroteQuery().setDisableFuzzyByContextual(true);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Protected so subclasses can change tokenization. Each call creates a new Lucene 4.5
     * StandardAnalyzer and applies it to the request query under the field name "query".
     */
    protected List<String> simpleTokenizeQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {
        return TokenUtility.getTokens("query", request.getQuery(), new StandardAnalyzer(Version.LUCENE_45));
    }


}
