/*
 * Sends a category-style place search to one of three searches. Polygon searches always use the
 * unified category search. Otherwise the expanded category ids choose the gas search, the parking
 * search or the unified category search. The gas and parking commands and their category id sets
 * come from the injected MetaSearchCommander. Requests filtered by address are skipped.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class PlaceMetaSearchCommand extends
        SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {
    
    /**
     * This field is package-private and is set only by the constructor; it supplies both the
     * specialised commands and the category id sets used to choose between them.
     */
    MetaSearchCommander metaSearchCommander;

    public PlaceMetaSearchCommand(MetaSearchCommander metaSearchCommander) {
        super();
        this.metaSearchCommander = metaSearchCommander;
    }

    protected void doExecute(RequestWrapper<PlaceSearchRequest> request,
                            ContextWrapper<PlaceSearchContext> context,
                            ResponseWrapper<PlaceSearchResponse> response)
            throws SearchFlowException {
        
        Set<Integer> categoryIds = context.getContext().getExpendedCatIds();
        
        // A new unified category command is built on every call and is used only in the polygon
        // branch and the fallback branch.
        UnifiedCategorySearchCommand categoryCommand = new UnifiedCategorySearchCommand();
        // The polygon check comes first, so a polygon search never reaches the gas or parking
        // command, even when its categories would qualify.
        if (request.getRequest().isPolygonSearch()) {
            categoryCommand.execute(request, context, response);
        }else {
            // Gas is tested before parking, so a category set that fits both lists goes to the gas
            // search.
            if (isGasSearch(categoryIds)) {
                metaSearchCommander.getGasSearchCommand().execute(request, context, response);
            }else if (isParkingSearch(categoryIds)) {
                metaSearchCommander.getParkingSearchCommand().execute(request, context, response);
            }else {
                categoryCommand.execute(request, context, response);
            }
        }
    }
    
	/**
	 * Returns true only when every requested category is a gas category. For example, ids {1,2}
	 * against gas ids {1,2,3} give true, and {1,4} gives false at 4. An empty or null set on
	 * either side gives false.
	 */
	private boolean isGasSearch(Collection<Integer> categoryIds) {
		Collection<Integer> gasCategoryIds = metaSearchCommander.getGasCategoryIds();
		if (CollectionUtils.isEmpty(categoryIds)
				|| CollectionUtils.isEmpty(gasCategoryIds)) {
			return false;
		}

		for (Integer categoryId : categoryIds) {
			if (!gasCategoryIds.contains(categoryId)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * This uses the same all-match rule as isGasSearch, tested against the parking category ids.
	 */
	private boolean isParkingSearch(Collection<Integer> categoryIds) {
        Collection<Integer> parkingCategoryIds = metaSearchCommander.getParkingCategoryIds();
        if (CollectionUtils.isEmpty(categoryIds)
                || CollectionUtils.isEmpty(parkingCategoryIds)) {
            return false;
        }

        for (Integer categoryId : categoryIds) {
            if (!parkingCategoryIds.contains(categoryId)) {
                return false;
            }
        }
        return true;
    }
	
    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> context,
            ResponseWrapper<PlaceSearchResponse> response) {
        if (super.isSkipped(request, context, response)){
            return true;
        }
        // Requests that are filtered by address bypass the meta search, even when the parent class
        // would let it run.
        if (request.getRequest().isFilteredByAddress()){
            return true;
        }
        return false;
    }
}
