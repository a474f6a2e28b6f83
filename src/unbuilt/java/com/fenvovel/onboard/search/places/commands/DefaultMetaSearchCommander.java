/*
 * Gives gas and parking searches each a new UnifiedCategorySearchCommand on every call, and takes
 * their category IDs straight from the shared InsensitiveCategoryHelper collections.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.knowledge.InsensitiveCategoryHelper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.Collection;

public class DefaultMetaSearchCommander implements MetaSearchCommander {
    @Override
    public SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> getGasSearchCommand() {
        return new UnifiedCategorySearchCommand();
    }

    @Override
    public SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> getParkingSearchCommand() {
        return new UnifiedCategorySearchCommand();
    }

    @Override
    public Collection<Integer> getGasCategoryIds() {
        // The shared collection itself is returned, not a copy, so every caller sees the same
        // instance.
        return InsensitiveCategoryHelper.GAS_CATEGORY;
    }

    @Override
    public Collection<Integer> getParkingCategoryIds() {
        return InsensitiveCategoryHelper.PARKING_CATEGORY;
    }

}
