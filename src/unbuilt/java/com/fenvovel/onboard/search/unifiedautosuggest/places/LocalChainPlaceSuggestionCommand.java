/*
 * Suggests local places belonging to chains that query understanding matched with a confidence of
 * at least 0.3. getNameQuery becomes an exact match on the CHAIN_ID field against those brands'
 * chain ids. getQuery requires that name query together with the inherited geo query and drops the
 * parent's boost clause. isSkipSearch reports a skip when no brand reaches the threshold, and both
 * it and getNameQuery derive the list afresh from the context. Results are tagged CHAIN_LOCAL in
 * LOCAL scope, and unlike the parent, shouldSkipCache returns false.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.places.queryunderstanding.BrandConfidence;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class LocalChainPlaceSuggestionCommand extends LocalPlaceSuggestionCommand
{
    /**
     * This is an inclusive lower bound on brand confidence: 0.3 passes, 0.29 does not.
     */
    private static final double SHOW_POIS_THRESHOLD = 0.3;

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws IOException, ParseException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        BooleanQuery querys = new BooleanQuery();
        querys.add(getNameQuery(request, context), BooleanClause.Occur.MUST);
        // The geo clause comes from the parent: an admin area first, then the prepared context
        // query, then a geohash query around the user.
        querys.add(getGeoQuery(request, context), BooleanClause.Occur.MUST);

        return querys;
    }

    @Override
    protected Query getNameQuery(SuggestionRequest request, SuggestionContext context) throws IOException
    {
        return getBrandQuery(getHighConfBrandList(request, context));
    }

    protected Query getBrandQuery(List<String> brandList) throws IOException
    {

        // Chain ids are matched exactly in the CHAIN_ID field, with one id for each brand that
        // passed the threshold.
        return SchemaPlaceQueryBuilder.getInstance().getExactMatchQuery(brandList, "CHAIN_ID");
    }

    private List<String> getHighConfBrandList(SuggestionRequest request, SuggestionContext context)
    {
        List<BrandConfidence> listBrand = context.getPlaceQueryIdentifier().getPartialBrandConfList();

        List<String> partialBrandList = new ArrayList<>();

        for (BrandConfidence bc : listBrand)
        {
            // Example: confidences of 0.8, 0.3 and 0.1 keep the first two chain ids, in list
            // order.
            if (bc.getConfidence() >= SHOW_POIS_THRESHOLD)
                partialBrandList.add(bc.getChainId());
        }

        return partialBrandList;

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
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        List<String> brandList = getHighConfBrandList(request, context);

        // An empty list means no brand reached 0.3, and that case is reported as a skip.
        return CollectionUtils.isEmpty(brandList);
    }
}
