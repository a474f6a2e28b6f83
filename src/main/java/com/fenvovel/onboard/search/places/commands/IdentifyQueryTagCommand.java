/*
 * Adds at most one display filter to the response, chosen by the context's place search type.
 * Category searches get a category filter, and chain-ID searches get a brand filter built from the
 * request's chain IDs. Any other non-null type gets a brand filter only when the query identifier
 * found chain names.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.QueryFilter;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;

/**
 * Populate display query tag for query.
 *
 */
public class IdentifyQueryTagCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
                             ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper)
        throws SearchFlowException {
        PlaceSearchContext context = contextWrapper.getContext();
        PlaceSearchResponse searchResponse = responseWrapper.getResponse();
        PlaceSearchRequest request = requestWrapper.getRequest();

        // When the search type is null, no filter is added at all.
        if(context.getPlaceSearchType() != null) {
            if(context.getPlaceSearchType().equals(PlaceSearchContext.PlaceSearchType.CATEGORY_ID)
                    || context.getPlaceSearchType().equals(PlaceSearchContext.PlaceSearchType.CATEGORY_LABEL)) {
                //category
                QueryFilter queryFilter = new QueryFilter();
                queryFilter.setType(QueryFilter.QueryFilterType.category);
                // Category IDs from the exact category confidences win. The request's category IDs
                // are used only when there are no such confidences.
                if(context.getQueryIdentifier().getExactCategoryConf() != null && context.getQueryIdentifier().getExactCategoryConf().size() > 0) {
                    for(CategoryConfidence conf : context.getQueryIdentifier().getExactCategoryConf()) {
                        queryFilter.getValues().add(String.valueOf(conf.getCategory().getCategoryId()));
                    }
                } else if(request.getCatIds() != null && request.getCatIds().size() > 0) {
                    for(Integer catId: request.getCatIds()) {
                        queryFilter.getValues().add(catId.toString());
                    }
                }
                // The filter is added even when neither source supplied a value, which leaves a
                // category filter with empty values.
                searchResponse.getQueryFilter().add(queryFilter);
            } else if(context.getPlaceSearchType() == PlaceSearchContext.PlaceSearchType.CHAIN_ID) {
                QueryFilter queryFilter = new QueryFilter();
                queryFilter.setType(QueryFilter.QueryFilterType.brand);
                if(request.getChainIds() != null && request.getChainIds().size() > 0) {
                    for(String chainName: request.getChainIds()) {

                        queryFilter.getValues().add(chainName.toString());
                    }
                }
                // This filter is also added with empty values when the request carries no chain
                // IDs.
                searchResponse.getQueryFilter().add(queryFilter);
            } else {
                // For the remaining types, a brand filter is created only if chain confidences
                // exist. Its values are the map's keys, so each brand name appears once.
                if(context.getQueryIdentifier().getChainIdConf() != null && context.getQueryIdentifier().getChainIdConf().size() > 0) {
                    //brand
                    QueryFilter queryFilter = new QueryFilter();
                    queryFilter.setType(QueryFilter.QueryFilterType.brand);
                    for(String brandName: context.getQueryIdentifier().getChainIdConf().keySet()) {
                        queryFilter.getValues().add(brandName);
                    }
                    searchResponse.getQueryFilter().add(queryFilter);
                }
            }
        }
    }
}
