/*
 * For NEWBERRY requests, extends each returned POI's category ids with ids mapped through
 * CategoryAPI.matchUp, using the request's product key and the index region's space key. The
 * mapped ids come first, followed by the original ids; duplicates are dropped and first-seen order
 * is kept. POIs with no category ids, or with nothing mapped, keep their ids unchanged.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.category.CategoryAPI;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.NamingUtil;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.commons.types.Product;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

public class CategoryTransformCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> 
{
    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {
        PlaceSearchRequest request = requestWrapper.getRequest();

        // Does nothing when the response has no POIs.
        if (CollectionUtils.isNotEmpty(responseWrapper.getResponse().getPois()))
        {
            // Both naming keys are computed once per request, outside the POI loop.
            GlobalNaming.ProductKey productKey = NamingUtil .getProductKey(request.getProduct());
            // The region comes from the index meta info; SpaceKey.NA is passed as the default.
            GlobalNaming.SpaceKey spaceKey = NamingUtil.getSpaceKey(ServiceFactory.getIndexMetaInfoService().getRegion(),
                                                                    GlobalNaming.SpaceKey.NA);
            for (POI poi : responseWrapper.getResponse().getPois())
            {
                int[] categoryIds = poi.getCategoryIds();
                if (categoryIds != null)
                {
                    LinkedHashSet<Integer> newCategoryIds = new LinkedHashSet<>();
                    for(int id : categoryIds)
                    {
                        // A null mapping for an id is skipped, so other ids can still contribute.
                        List<Integer> result = CategoryAPI.matchUp(id, productKey, spaceKey);
                        if (result != null)
                        {
                            newCategoryIds.addAll(result);
                        }
                    }

                    // A POI whose ids all map to nothing keeps its original array.
                    if (newCategoryIds.isEmpty())
                    {
                        continue;
                    }

                    // mapped ids first, then the original ids
                    Set<Integer> totalCategoryIds = new LinkedHashSet<Integer>();
                    for(Integer m : newCategoryIds)
                    {
                        totalCategoryIds.add(m);
                    }
                    for(int m : categoryIds)
                    {
                        totalCategoryIds.add(m);
                    }
                    // Example: original {5, 7} with mapped {7, 9} gives {7, 9, 5}.
                    poi.setCategoryIds(ArrayUtils.toPrimitive(totalCategoryIds.toArray(new Integer[totalCategoryIds.size()])));
                }
            }
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        // Runs only for the NEWBERRY product.
        return !(requestWrapper.getRequest().getProduct() == Product.NEWBERRY);
    }
}
