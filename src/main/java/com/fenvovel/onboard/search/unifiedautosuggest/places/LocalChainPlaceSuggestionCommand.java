/*
 * Builds local chain suggestions by matching the CHAIN_ID field exactly against brands whose
 * partial-brand confidence meets a threshold. The threshold comes from the query length and the
 * context languages. The same brand list also decides whether the search runs at all: it is
 * skipped when five or more places are already counted or when no brand passes. Results are cached
 * (shouldSkipCache is false) and recall is fixed at 15.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.places.queryunderstanding.BrandConfidence;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionCommandPolicyHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

public class LocalChainPlaceSuggestionCommand extends AdaptivePlaceSuggestionCommand
{
    public LocalChainPlaceSuggestionCommand()
    {
    }

    @Override
    protected Query getNameQuery(SuggestionRequest request, SuggestionContext context) throws IOException
    {
        // The brand list is recomputed here from the context, with the same threshold rules that
        // isSkipSearch applies.
        return getBrandQuery(getHighConfBrandList(request, context));
    }

    /**
     * Turns the chain ids into one exact-match query on the CHAIN_ID field, built by the shared
     * SchemaPlaceQueryBuilder instance.
     */
    protected Query getBrandQuery(List<String> brandList) throws IOException
    {
        return SchemaPlaceQueryBuilder.getInstance()
                .getExactMatchQuery(brandList, "CHAIN_ID");
    }

    /**
     * Returns the chain ids of brands whose confidence is at or above a threshold, in the order of
     * the context's partial-brand list, with any duplicates kept. Example: query "st" and a brand
     * at 0.8 gives threshold 1.0, so the brand is dropped; with "SZM" in the languages the
     * threshold is 0.01 and the brand is kept.
     */
    private List<String> getHighConfBrandList(SuggestionRequest request, SuggestionContext context)
    {
        List<BrandConfidence> brandConfidenceList =
                context.getPlaceQueryIdentifier().getPartialBrandConfList();
        List<String> chainIdList = new ArrayList<>();
        double confidenceThreshold = 0.6;
        // Queries shorter than three characters keep only brands at full confidence.
        if (request.getQuery().length() < 3)
        {
            confidenceThreshold = 1.0;
        }

        // Checked after the length rule, so it overrides it whatever the query length.
        if (context.getLanguages().contains("SZM"))
        {
            confidenceThreshold = 0.01;
        }

        for (BrandConfidence brandConf : brandConfidenceList)
        {
            // The comparison is inclusive, so a brand at exactly 0.6 passes the default threshold.
            if (brandConf.getConfidence() >= confidenceThreshold)
            {
                chainIdList.add(brandConf.getChainId());
            }
        }
        return chainIdList;
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws IOException, ParseException
    {
        return null;
    }

    @Override
    protected TaskType getTaskType()
    {
        return TaskType.CHAIN_LOCAL;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType()
    {
        return SuggestionScopeType.LOCAL;
    }

    @Override
    protected boolean shouldSkipCache()
    {
        return false;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Five or more places already in the context's result count is enough, so this command
        // adds nothing.
        if (SuggestionCommandPolicyHelper.getResultCount(context, Component.PLACES) >= 5)
        {
            return true;
        }
        List<String> chainIdScoreList = getHighConfBrandList(request, context);
        // An empty list means no chain id to match, so the search is skipped rather than run with
        // an empty exact-match query.
        return CollectionUtils.isEmpty(chainIdScoreList);
    }

    @Override
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context)
    {
        return 15;
    }
}
