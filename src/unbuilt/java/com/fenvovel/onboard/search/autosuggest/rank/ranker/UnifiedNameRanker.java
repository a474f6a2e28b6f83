/*
 * Scores how well the input names match a suggestion by splitting each input into structured
 * queries through QueryConvertor, ranking each query with a strategy chosen for it and keeping the
 * best score. The provider is shared state: each query is written into it before the strategy is
 * chosen and run, so the choice, and any ranker reading the provider, sees the current query.
 * After rank returns, the provider still holds the last query tried.
 */
package com.fenvovel.onboard.search.autosuggest.rank.ranker;

import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.DataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.NameDataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.util.QueryConvertor;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.util.StructuredQuery;

import java.util.List;

public class UnifiedNameRanker
    implements Ranker
{

    private RankingConfig config;
    private boolean lengthConsiderationFlag;

    private static final double INVALID_SCORE = 0.0;

    /**
     * The Boolean is unboxed here, so a null lengthConsideration throws NullPointerException.
     */
    public UnifiedNameRanker( RankingConfig config, Boolean lengthConsideration )
    {
        this.config = config;
        lengthConsiderationFlag = lengthConsideration;
    }

    // For unified search, we only deal with three query types: POI, ADDRESS and
    // combined. And THE INPUT NAME CANNOT BE NULL.

    @Override
    public double rank( DataProvider dataProvider )
    {
        NameDataProvider provider = (NameDataProvider) dataProvider;

        List<StructuredQuery> structuredQuerys = QueryConvertor.structuriseQuery( provider );

        // Starting from 0.0 means that no queries, no usable strategy or only negative scores all
        // give 0.0.
        double score = INVALID_SCORE;
        for ( StructuredQuery structuredQuery : structuredQuerys )
        {
            provider.setStructuredQuery( structuredQuery );
            Ranker strategy = selectNameRankStrategy( provider );
            if ( strategy != null )
            {
                double s = strategy.rank( provider );
                if ( s > score )
                {
                    score = s;
                }
            }
        }

        return score;
    }

    /**
     * Address suggestions always get an AddressNameRanker, whatever the query type. Place
     * suggestions get a POI or combined ranker according to the query type, and an ADDRESS-type
     * query on a place gets null, which rank skips. A new ranker is built on each call.
     */
    private Ranker selectNameRankStrategy( NameDataProvider provider )
    {
        Ranker strategy = null;
        Suggestion inputSuggestion = provider.getSuggestion();
        if ( inputSuggestion == null )
        {
            // return null directly
            return strategy;
        }

        if ( inputSuggestion.getType() == Suggestion.SuggestionType.ADDRESS )
        {
            strategy = new AddressNameRanker();
        }
        else if ( inputSuggestion.getType() == Suggestion.SuggestionType.PLACE )
        {
            StructuredQuery.QueryType type = provider.getStructuredQuery().getQueryType();
            switch ( type )
            {
                case POI:
                    strategy = new POINameRanker( config, lengthConsiderationFlag );
                    break;
                case COMBINED:
                    strategy = new CombinedNameRanker( config, lengthConsiderationFlag );
                    break;
                default:
                    break;
            }
        }
        return strategy;
    }
}
