/*
 * Builds a fuzzy name search that tolerates small misspellings in rare query tokens, filtered by
 * admin and a geo query. generateWhatQuery turns the raw query into a MUST-combined mix of exact
 * and fuzzy terms on the wordgram field and adds a boosted SHOULD clause of fuzzy matches on the
 * exact-name field for each expanded query; buildQuery wraps that in the location filter. Each
 * step returns null when it has nothing fuzzy to offer, and buildQuery then returns null too.
 */
package com.fenvovel.onboard.search.places.commands;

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
import com.fenvovel.onboard.search.places.queryunderstanding.QueryDetection;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Will match with fuzzy query.
 */
public class FuzzySearchCommand extends PlaceSearchCommand
{

    /**
     * Third argument of the SearchQuery built in buildQuery, next to the context's smart recall
     * number.
     */
    protected static final long MAX_TIME_OUT = 600L;

    public FuzzySearchCommand()
    {
        super(MatchType.FUZZY, true);
    }

    protected Query generateWhatQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException
    {
        // no need to do fuzzy search if wordgram match
        if (TokenUtility.getTokens("NAME_WORDGRAM_EXACT", request.getQuery(), POISearcher.getSchemaPlaceQueryBuilder().getQueryAnalyzer()).size() > 1
                && context.getQueryDetection().getWordGramMatchCount() > 0)
        {
            return null;
        }

        Query fuzzyQuery = getFuzzyMatchQuery("NAME_WORDGRAM_EXACT", request.getQuery(), POISearcher.getSchemaPlaceQueryBuilder().getQueryAnalyzer());
        BooleanQuery booleanQuery = new BooleanQuery();

        // The exact-name clause is only added alongside the wordgram fuzzy clause, so when no
        // wordgram token needed fuzziness the boolean query stays empty and null is returned.
        if (fuzzyQuery != null)
        {
            booleanQuery.add(fuzzyQuery, BooleanClause.Occur.SHOULD);
            Query exactFuzzyQuery = getExactFuzzyQuery(context.getExpendedQueries());
            if (exactFuzzyQuery != null)
            {
                // Doubles the weight of full-name matches relative to wordgram-only matches.
                exactFuzzyQuery.setBoost(2F);
                booleanQuery.add(exactFuzzyQuery, BooleanClause.Occur.SHOULD);
            }
        }

        //no query makes sense
        if (booleanQuery.getClauses().length == 0)
        {
            return null;
        }

        return booleanQuery;
    }

    protected Query getExactFuzzyQuery(Collection<String> expandedQueries) throws IOException
    {
        List<Query> queries = new ArrayList<Query>();

        for (String query : expandedQueries)
        {
            Query fuzzyQuery = getFuzzyMatchQuery("NAME_EXACT", query, POISearcher.getSchemaPlaceQueryBuilder().getQueryAnalyzer());

            if (fuzzyQuery != null)
            {
                queries.add(fuzzyQuery);
            }
        }

        // Expanded queries whose tokens all stayed exact contribute nothing; the rest are OR-ed.
        return QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD, queries);
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException
    {
        Query whatQuery = generateWhatQuery(request, context);
        if (whatQuery == null)
        {
            return null;
        }
        Query query;
        // A loose geo query, when present, is preferred over the smart geo query.
        if (context.getLooseGeoQuery() != null)
        {
            query = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(whatQuery, request.getAdmin(), context.getLooseGeoQuery());
        }
        else
        {
            query = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(whatQuery, request.getAdmin(), context.getSmartGeoQuery());
        }
        return Arrays.asList(new SearchQuery(query, context.getSmartRecallNumber(), MAX_TIME_OUT));
    }

    protected Query getFuzzyMatchQuery(String field, String text, Analyzer analyzer) throws IOException
    {
        List<String> tokens = TokenUtility.getTokens(field, text, analyzer);
        List<Query> queries = new ArrayList<Query>();
        boolean addFuzzy = false;

        // Tokens of up to 3 characters stay exact terms; a longer token found in at least 5
        // documents of this field is also kept exact; only rarer longer tokens become fuzzy.
        for (String token : tokens)
        {
            //if token length is too short, fuzzy query makes no sense.
            if (token.length() <= 3)
            {
                queries.add(new TermQuery(new Term(field, token)));
            }
            else if (getSearcher().getIndexSearcher().getIndexReader().docFreq(new Term(field, token)) >= 5)
            {
                queries.add(new TermQuery(new Term(field, token)));
            }
            else
            {
                // FuzzyQuery arguments are max edits, prefix length, max expansions and
                // transpositions: 4 to 7 characters allow 1 edit with a transposition counted as
                // one edit, 8 or more allow 2 edits without; both keep the first character fixed
                // and expand to at most 50 terms. Example: a rare token "piza" gets one edit and
                // can match "pizza".
                if (token.length() <= 7)
                {
                    queries.add(new FuzzyQuery(new Term(field, token), 1, 1, 50, true));
                }
                else
                {
                    queries.add(new FuzzyQuery(new Term(field, token), 2, 1, 50, false));
                }
                addFuzzy = true;
            }
        }

        // When no token became fuzzy the method returns null; otherwise every token clause is
        // required.
        if (!addFuzzy)
        {
            return null;
        }

        return QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, queries);
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        // Skips on request flags, SZM or CHI query languages, a possible category search, or a
        // good name found by detection, before the exact-frequency check at the end.
        if (requestWrapper.getRequest().isDisableFuzzy() || requestWrapper.getRequest().isGoodAdminQuery())
        {
            return true;
        }

        if (QueryIdentifierHelper.isSZMSearch(contextWrapper.getContext().getQueryLangs())
            || QueryIdentifierHelper.isCHISearch(contextWrapper.getContext().getQueryLangs()))
        {
            return true;
        }

        if (contextWrapper.getContext().getQueryIdentifier().mightBeCategorySearch())
        {
            return true;
        }

        if (contextWrapper.getContext().getQueryDetection().isContainsGoodName())
        {
            return true;
        }
        // skip when the query already matches enough places exactly
        return QueryDetection.getExactPlaceFreq(requestWrapper.getRequest().getQuery()) > 2;
    }
}
