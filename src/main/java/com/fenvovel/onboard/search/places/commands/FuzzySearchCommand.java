/*
 * Base for fuzzy name searches under the FUZZY match type. Subclasses supply generateWhatQuery.
 * buildQuery wraps that query in a location filter, using the loose geo query when present and the
 * smart geo query otherwise, and issues one SearchQuery with the smart recall number and
 * MAX_TIME_OUT. getFuzzyMatchQuery turns each analysed token into a FuzzyQuery when
 * tokenConditionalFuzzy finds it long and rare enough in the index, keeps other tokens as exact
 * TermQuery clauses, and requires all of them. isSkipped combines request flags, contextual,
 * language, category, name-quality, frequency, dictionary and token-eligibility checks.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.queryunderstanding.PlaceNameSpellchecker;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryDetection;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.cqu.DictBasedQueryParser;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.commons.types.SearchMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spell.SuggestWord;

/**
 * <p> base for fuzzy name searches, uses the FUZZY match type
 */
public abstract class FuzzySearchCommand extends PlaceSearchCommand {

    /**
     * Time limit handed to the SearchQuery built in buildQuery.
     */
    protected static final long MAX_TIME_OUT = 2000L;

    public FuzzySearchCommand() {
        super(MatchType.FUZZY, true);
    }

    protected abstract Query generateWhatQuery(PlaceSearchRequest request,
                                               PlaceSearchContext context)
        throws IOException;

    protected Query getExactFuzzyQueryBySpellChecker(PlaceSearchRequest request,
                                                     PlaceSearchContext context)
        throws IOException {
        // Only the first expanded query that yields suggestions is used. The result is an exact
        // NAME_EXACT query over all its suggested words, and the method returns null when no
        // expansion yields any.
        for (String query : context.getPlaceSearchRewroteQuery()
            .getExpandedQueriesForFuzzyCommand()) {

            Term term = getSchemaPlaceQueryBuilder().getTerm(
                "NAME_EXACT", query);
            SuggestWord[]
                suggestions =
                PlaceNameSpellchecker.getInstance().spellCheck(term, 10, 2, 1, 10);


            if ((suggestions != null) && (suggestions.length > 0)) {
                List<String> suggestedWords = new ArrayList<String>();
                for (int i = 0; i < suggestions.length; i++) {
                    suggestedWords
                        .add(suggestions[i].string);
                }

                return getSchemaPlaceQueryBuilder().getExactMatchQuery(suggestedWords, "NAME_EXACT");
            }
        }

        return null;
    }

    protected Query getExactFuzzyQuery(PlaceSearchRequest request,
                                       PlaceSearchContext context)
        throws IOException {
        return getExactFuzzyQuery(request, context, "NAME_EXACT");
    }

    protected Query getExactFuzzyQuery(PlaceSearchRequest request,
                                       PlaceSearchContext context, String field)
        throws IOException {
        //generate a fuzzy query for each expanded query.
        //high frequency tokens stay exact term queries
        Set<Query> querySet = new HashSet<Query>();

        // The HashSet drops equal fuzzy queries produced by different expansions; expansions with
        // no eligible token contribute nothing.
        for (String query : context.getPlaceSearchRewroteQuery()
            .getExpandedQueriesForFuzzyCommand()) {
            final Query fuzzyQuery = getFuzzyMatchQuery(field, query,
                                                        POISearcher.getSchemaPlaceQueryBuilder()
                                                            .getQueryAnalyzer());
            if (fuzzyQuery != null) {
                querySet.add(fuzzyQuery);
            }
        }

        // SHOULD lets a document match through any single expansion.
        return QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD, new ArrayList<Query>
            (querySet));
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest placeRequest,
                                           PlaceSearchContext context)
        throws IOException {

        // A null query from the subclass means no search is issued and buildQuery returns null.
        Query fuzzyMatchQuery = generateWhatQuery(placeRequest, context);
        if (fuzzyMatchQuery == null) {
            return null;
        }

        Query loosedGeoFilterQuery;
        // The loose geo query, when present, replaces the smart geo query as the location
        // constraint.
        if (context.getLooseGeoQuery() != null) {
            loosedGeoFilterQuery = getSchemaPlaceQueryBuilder()
                .getLocationFilteredQuery(fuzzyMatchQuery, placeRequest.getAdmin(),
                                          context.getLooseGeoQuery());

        } else {
            loosedGeoFilterQuery = getSchemaPlaceQueryBuilder()
                .getLocationFilteredQuery(fuzzyMatchQuery, placeRequest.getAdmin(),
                                          context.getSmartGeoQuery());
        }

        return Arrays.asList(
            new SearchQuery(loosedGeoFilterQuery, context.getSmartRecallNumber(), MAX_TIME_OUT));
    }

    protected Query getFuzzyMatchQuery(String field, String text, Analyzer analyzer)
        throws IOException {
        List<String> filterTokenList = TokenUtility.getTokens(field, text, analyzer);
        List<Query> filterTerms = new ArrayList<Query>();
        boolean containFilterToken = false;
        for (String token : filterTokenList) {
            // Ineligible tokens stay as required exact terms, so the query still demands every
            // token, just without fuzziness for those.
            if (!tokenConditionalFuzzy(token, field)) {
                //still need non-fuzzy filterTerm here
                filterTerms.add(new TermQuery(new Term(field, token)));
                continue;
            }

            containFilterToken = true;

            FuzzyQuery fuzzyToken = null;
            final int LEN_THRESHOLD_1 = 7;
            final int LEN_THRESHOLD_2 = 15;
            // Lucene's FuzzyQuery takes maximum edits, fixed prefix length, maximum expansions and
            // whether transpositions count as one edit. Since tokens of three characters or fewer
            // never get here, 4 to 7 characters allow 1 edit and 50 expansions with
            // transpositions. 8 to 15 characters allow 2 edits and 20 expansions, and longer
            // tokens 2 edits and 10 expansions, both without transpositions.
            if (token.length() <= LEN_THRESHOLD_1) {
                fuzzyToken = new FuzzyQuery(new Term(field, token), 1, 1, 50, true);
            } else if (token.length() <= LEN_THRESHOLD_2) {
                fuzzyToken = new FuzzyQuery(new Term(field, token), 2, 1, 20, false);
            } else {
                fuzzyToken = new FuzzyQuery(new Term(field, token), 2, 1, 10, false);
            }

            filterTerms.add(fuzzyToken);
        }

        // Returns null when no token was eligible, including when analysis produced no tokens,
        // even though exact term clauses were built.
        if (containFilterToken == false) {
            return null;
        }
        // MUST makes every token clause, fuzzy or exact, required.
        return QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, filterTerms);
    }

    private boolean tokenConditionalFuzzy(String token, String field) throws IOException {

        final int minThanhold = 3;
        // Tokens of three characters or fewer are never fuzzy.
        if (token.length() <= minThanhold) {
            return false;
        }

        Term tokenTerm = new Term(field, token);
        // Runs one index search per token to count documents holding it exactly.
        final int tokenSearchCount = getSearcher().hitNum(new TermQuery(tokenTerm));

        final int hitThreshold = 20;
        final int lengthThreshold1 = 10;
        final int lengthThreshold2 = 15;
        final int lengthThreshold3 = 20;

        // A token is fuzzy only when rare, and the allowed count shrinks with length. Any token
        // with 20 hits is refused. A 12-character token is refused at 10 hits and allowed at 9. A
        // 17-character token is refused at 5, and a 22-character token is allowed only with zero
        // hits.
        if (tokenSearchCount >= hitThreshold) {
            return false;
        }

        // lengthThreshold1 also serves as the hit limit of 10 for tokens longer than 10
        // characters.
        if ((token.length() > lengthThreshold1) && (tokenSearchCount >= lengthThreshold1)) {
            return false;
        }

        if ((token.length() > lengthThreshold2) && (tokenSearchCount >= 5)) {
            return false;
        }

        if ((token.length() > lengthThreshold3) && (tokenSearchCount > 0)) {
            return false;
        }

        return true;
    }

    protected boolean searchQueryConditionalFuzzy(String query, String field, Analyzer analyzer) {

        // True as soon as one token is eligible. Any exception, including IOException from the
        // index count, is treated as no eligible token.
        try {
            List<String> queryTokenList = TokenUtility.getTokens(field, query, analyzer);
            for (String token : queryTokenList) {
                if (tokenConditionalFuzzy(token, field)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            return false;
        }

        return false;

    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> request,
                                ContextWrapper<PlaceSearchContext> context,
                                ResponseWrapper<PlaceSearchResponse> response) {
        // Flag checks on the request and context come before the dictionary and index lookups
        // further down.
        if (request.getRequest().isDisableFuzzy() || request.getRequest().isGoodAdminQuery()) {
            return true;
        }

        if (context.getContext().getPlaceSearchRewroteQuery().isDisableFuzzyByContextual()) {
            return true;
        }

        // SZM or CHI query languages never get fuzzy matching.
        if (QueryIdentifierHelper.isSZMSearch(context.getContext().getQueryLangs())
            || QueryIdentifierHelper.isCHISearch(context.getContext().getQueryLangs())) {
            return true;
        }

        if (context.getContext().getQueryIdentifier().mightBeCategorySearch()) {
            return true;
        }

        if (context.getContext().getQueryDetection().isContainsGoodName()) {
            return true;
        }

        // An exact place frequency of 3 or more skips the command.
        if (QueryDetection.getExactPlaceFreq(request.getRequest().getQuery()) > 2) {
            return true;
        }


        // Any dictionary candidate for the query at the search coordinates skips the command.
        if (CollectionUtils.isNotEmpty(DictBasedQueryParser
                                           .getCacheResult(request.getRequest().getQuery(),
                                                           new GeoCode(
                                                               request.getRequest().getSearchLat(),
                                                               request.getRequest().getSearchLon()
                                                           )).getCandidateList())) {
            return true;
        }

        // Outside Cloud mode, at least one NAME_WORDGRAM_EXACT token must be eligible for fuzzy
        // matching; Cloud mode skips this index check.
        if (request.getRequest().getSearchMode() != SearchMode.Cloud
            && !searchQueryConditionalFuzzy(request.getRequest().getQuery(),
                                            "NAME_WORDGRAM_EXACT",
                                            getSchemaPlaceQueryBuilder().getQueryAnalyzer())) {
            return true;
        }

        return false;
    }

    /**
     * True when any doc-map entry came from WORDGRAM_SPELLCHECK; subclasses use it to skip fuzzy
     * search.
     */
    protected boolean containsSpellCheckedResults(PlaceSearchContext context) {
        for (Map.Entry<?, MatchType> entry : context.getDocMap().entrySet()) {
            if (entry.getValue() == MatchType.WORDGRAM_SPELLCHECK) {
                return true;
            }
        }
        return false;
    }
}
