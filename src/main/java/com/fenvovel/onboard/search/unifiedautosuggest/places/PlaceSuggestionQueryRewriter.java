/*
 * Rewrites the suggestion query before the places search runs and stores the results in the
 * context's place-rewrite holder. doExecute first stores a preposition-free form when the text
 * contains " near " or " in ", and getRewriteSearchQuery then prefers that form, so this step must
 * come before tokenizing. The rewritten text is split into simple tokens, and only when the
 * original query has more than one token are category tokens recognized. Categories outside the
 * ranking config's hot set then have their ids cleared. An IOException from tokenizing is caught
 * inside doExecute and ends the step quietly, leaving the later context fields unchanged.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryTokenUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryTokenUnderstanding;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;

public class PlaceSuggestionQueryRewriter extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>
{
    /**
     * The surrounding spaces mean a preposition matches only as a whole word with a space on each
     * side, so "near" at the start or end of the query is not found. " near " is checked before "
     * in ".
     */
    private static final String[] NEAR_IN = new String[]{" near ", " in "};

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = request.getQuery();
        // Null means no preposition was found, and the context keeps whatever rewrite it already
        // had.
        String prepositionRewritedQuery = removePreposition(query);
        if (prepositionRewritedQuery != null) {
            context.getPlaceRewritedQuery().setPrepositionRewritedQuery(prepositionRewritedQuery);
        }
        try {
            // normal simple tokens;
            List<String> simpleTokens = simpleTokenizeQuery(request, context);
            context.getPlaceRewritedQuery().setSimpleTokenList(simpleTokens);

            //use lucene standard tokenizer on the original query
            List<String> queryBreakdown = TokenUtility.getTokens("query", query,
                    new StandardAnalyzer(Version.LUCENE_45));
            // The decision uses the original query, not the rewritten one: "coffee" gives 1 token
            // and is not tagged, while "coffee near park" gives 3 and is tagged.
            boolean shouldTagQuery = queryBreakdown.size() > 1;
            if (shouldTagQuery) {
                List<QueryTokenUnderstanding> tokenUnderstandings = tokenizeQuery(request, context);
                context.getPlaceRewritedQuery().setTokenUnderstandingList(tokenUnderstandings);
            }
        } catch (IOException e) {
            // TODO: log here
        }
    }

    /**
     * Commas become spaces first, then every occurrence of the first preposition found is replaced
     * by one space. For example, "pizza, near park" becomes "pizza  near park" and then "pizza
     * park". A query with commas but no preposition returns null, so the comma replacement is
     * thrown away.
     */
    private static String removePreposition(String query)
    {
        // remove , word and replace with empty space
        String commatolerantQuery = query.replace(",", " ");
        for (int i = 0; i < NEAR_IN.length; i++) {
            if (commatolerantQuery.indexOf(NEAR_IN[i]) != -1) {
                return commatolerantQuery.replace(NEAR_IN[i], " ");
            }
        }
        // null means not rewrite
        return null;
    }

    /**
     * simple tokenize query with the lucene standard analyzer
     */
    protected List<String> simpleTokenizeQuery(SuggestionRequest request, SuggestionContext context) throws IOException
    {
        // Uses the same StandardAnalyzer settings as the token-count check in doExecute, but runs
        // on the rewritten text when one exists.
        return TokenUtility.getTokens("query", getRewriteSearchQuery(request, context),
                new StandardAnalyzer(Version.LUCENE_45));
    }

    /**
     * tokenize query, marking tokens to CATEGORY where necessary
     * @param request the request
     * @param context the context
     * @return list of TokenUnderstanding
     * @throws IOException
     */
    protected List<QueryTokenUnderstanding> tokenizeQuery(SuggestionRequest request, SuggestionContext context) throws IOException
    {
        // Recognition runs on the rewritten text and uses the request's languages from the
        // context.
        List<QueryTokenUnderstanding> tokenUnderstanding = CategoryTokenUnderstander.recognizeCategoryToken(getRewriteSearchQuery(request, context),
                context.getLanguages());
        
        for (QueryTokenUnderstanding token : tokenUnderstanding) {
            if (token.isCategory()) {
                // Category ids are turned into strings because the hot set holds strings; id 7 is
                // compared as "7".
                Collection<String> categories = new ArrayList<>(token.getCategoryIdList().size());
                for (Integer catId : token.getCategoryIdList())
                    categories.add(String.valueOf(catId));
                
                // for hot category, check with ranking config
                String programType = ServiceFactory.getIndexMetaInfoService().getProgram();
                if (!checkImportanceForThisProgram(programType, categories)) {
                    // Only the id list is cleared; the token itself stays in the returned list.
                    token.setCategoryIdList(null);
                }
            }
        }
        return tokenUnderstanding;
    }
    
    /**
     * for hot category, check if the category is important for certain program
     *
     * @param program    the program type
     * @param categories the category ids to check
     * @return true for important, false otherwise
     */
    protected boolean checkImportanceForThisProgram(String program, Collection<String> categories)
    {
        // A null or empty hot set returns false, so every recognized category token loses its ids.
        Set<String> hotCategories = RankingConfig.getInstance().getHotCategorySet();
        if (CollectionUtils.isEmpty(hotCategories)) {
            return false;
        }
        // Returns true as soon as any id is hot: with hot set {"7"}, the categories ["3","7"] give
        // true and ["3"] gives false.
        for (String category : categories) {
            if (hotCategories.contains(category)) {
                return true;
            }
        }
        return false;
    }

    /**
     * get preposition rewriten query or original query
     */
    protected String getRewriteSearchQuery(SuggestionRequest request, SuggestionContext context)
    {
        // Falls back to the raw request query when doExecute stored no preposition rewrite.
        String finalQuery = request.getQuery();
        // just get originalquery or preposition rewrite query
        if (context.getPlaceRewritedQuery().getPrepositionRewritedQuery() != null) {
            finalQuery = context.getPlaceRewritedQuery().getPrepositionRewritedQuery();
        }
        return finalQuery;
    }
}
