/*
 * Shared base for prominent-place suggestion commands. It builds the name query from the typed
 * text or from brand predictions, and it provides a parent-place boost query, a skip rule for
 * numeric queries and a recall size. Each subclass must provide the place-type query.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.places.commands.utils.PlaceLuceneQueryHelper;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractPlaceSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.config.PlaceSuggestionRecallSizeConfig;
import com.fenvovel.query.knowledge.querypredictor.PredictQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public abstract class ProminentPlaceSuggestionCommand extends AbstractPlaceSuggestionCommand
{

    /**
     * Field names used by the name queries: the prefix match uses POPULAR_EXACT, and numeric
     * queries use the official variant.
     */
    protected static final String POPULAR_EXACT = "POPULAR_NAME_EXACT";
    protected static final String POPULAR_EXACT_OFFICIAL = "POPULAR_NAME_EXACT_OFFICIAL";

    @Override
    protected boolean shouldSkipCache()
    {
        return false;
    }


    protected abstract Query getPopularPlaceTypeQuery(SuggestionRequest request,
                                                      SuggestionContext suggestContext) throws IOException, ParseException;

    
    /**
     * Picks one of three query shapes, in order. Numeric text gets an exact match on the official
     * field. Otherwise any brand predictions give a word-gram exact query over the predicted
     * strings. Failing both, it uses a SHOULD prefix match on POPULAR_EXACT, plus an airport-code
     * match when the context flags the query as an airport-code prefix.
     */
    protected Query getNameQuery(SuggestionRequest request, SuggestionContext suggestionContext) throws IOException
    {

        List<String> queryStringList = Arrays.asList(request.getQuery());
        // This class's isSkipSearch already skips queries of only digits and spaces, so this
        // branch is reached through subclasses whose skip rule lets such queries through.
        if (StringUtils.isNumeric(request.getQuery()))
        {
            return PlaceSuggestionQueryHelper.getBrandExactQuery(queryStringList, POPULAR_EXACT_OFFICIAL);
        }

        List<PredictQuery> list = suggestionContext.getSuggestionPredictQuery().getBrandPredictQuery();
        // For example, predictions ["x", "y"] give a word-gram exact query over exactly those two
        // strings, and the typed text is not matched at all.
        if (CollectionUtils.isNotEmpty(list))
        {
            List<String> queryKeyList = new ArrayList<>();
            for (PredictQuery query : list)
            {
                queryKeyList.add(query.getQuery());
            }
            return SchemaPlaceQueryBuilder.getInstance().getPlaceWordGramExactQuery(queryKeyList);
        }
        String query = request.getQuery();
        BooleanQuery chooseQuery = new BooleanQuery();
        chooseQuery.add(LuceneQueryHelper.createExactPrefixQuery(query, POPULAR_EXACT, queryAnalyzer),
                BooleanClause.Occur.SHOULD);

        if (suggestionContext.getPlaceQueryIdentifier().isPrefixAirportCode())
        {
            chooseQuery.add(SchemaPlaceQueryBuilder.getInstance().getAirportCodeQuery(queryStringList),
                    BooleanClause.Occur.SHOULD);
        }
        return chooseQuery;
    }

    
    protected Query getBoostQuery(SuggestionRequest request,
                                  SuggestionContext suggestionContext) throws IOException, ParseException
    {
        // Holds a single SHOULD clause, the parent-place query with its boost set to 3, so
        // matching parent places score higher.
        BooleanQuery boostQuery = new BooleanQuery();
        Query dominantCategory = PlaceLuceneQueryHelper.getParentPlaceQuery();
        dominantCategory.setBoost(3);
        boostQuery.add(dominantCategory, BooleanClause.Occur.SHOULD);
        return boostQuery;
    }


    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        String query = requestWrapper.getRequest().getQuery();

        // isNumericSpace accepts digits and spaces, so "12 34" is skipped as well as "1234", but
        // "12a" is not.
        if(StringUtils.isNumericSpace(query))
        {
            return true;
        }
        return false;
    }

    @Override
    protected int getRecallSize(SuggestionRequest request,SuggestionContext suggestionContext)
    {
        // The recall size depends only on the request's search mode.
        return PlaceSuggestionRecallSizeConfig.getProminentPlaceRecallSize(request.getSearchMode());
    }

}
