/*
 * Runs the tiered local place command once for each local tier, in a fixed order, passing every
 * call the same request, context and response wrappers. A configuration flag decides whether the
 * search is skipped. The remaining hooks return null, zero or false; the work is done in doExecute
 * by the per-tier commands, which supply their own queries, task types and suggestions.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places.factual;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractSuggestionCommand;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

public class PlaceRankTieredSequentialSuggestionCommand extends AbstractSuggestionCommand
{
    /**
     * Order runs from level one through level two categories five down to one, with radii 50, 100,
     * 50, 30, 15 and 8 km; GLOBAL_BOOST_L1 is not run here.
     */
    private static List<PlaceRankTierType> tierTypeList =
            Arrays.asList(PlaceRankTierType.LOCAL_BOOST_L1,
                    PlaceRankTierType.LOCAL_BOOST_L2_C5,
                    PlaceRankTierType.LOCAL_BOOST_L2_C4,
                    PlaceRankTierType.LOCAL_BOOST_L2_C3,
                    PlaceRankTierType.LOCAL_BOOST_L2_C2,
                    PlaceRankTierType.LOCAL_BOOST_L2_C1);

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        // A new command is built per tier because each command keeps its tier in a field that
        // decides its boost-level filter, radius and task type.
        for (PlaceRankTierType tierType : tierTypeList) {
            PlaceRankTieredLocalSuggestionCommand command = new PlaceRankTieredLocalSuggestionCommand(tierType);
            // Every execute call shares the wrappers, so later tiers see the same response and
            // context as earlier ones.
            command.execute(requestWrapper, contextWrapper, responseWrapper);
        }
    }

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        // Returns null; suggestions come from the per-tier commands run in doExecute.
        return null;
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws IOException, QueryBuildFaildException, ParseException {
        return null;
    }

    @Override
    protected TaskType getTaskType()
    {
        return null;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType()
    {
        return null;
    }

    @Override
    protected Component getComponent()
    {
        return null;
    }

    @Override
    protected boolean shouldSkipCache()
    {
        return false;
    }

    @Override
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context)
    {
        return 0;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        // Skip the search when the flag "placerank.boostlevel.unifiedautosuggest" is false.
        return !SearchConfig.getConf().getBoolean("placerank.boostlevel.unifiedautosuggest");
    }
}
