/*
 * Supplies the default gas and parking setup. Both search getters return a new
 * UnifiedCategorySearchCommand, and the id getters return the gas category, parking category and
 * gas brand collections held by InsensitiveCategoryHelper.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.knowledge.InsensitiveCategoryHelper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.Collection;

/**
 * default meta command supplier, returns a UnifiedCategorySearchCommand for gas and parking search
 *
 */
public class DefaultMetaSearchCommander implements MetaSearchCommander
{

    @Override
    public SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> getGasSearchCommand()
    {
        // A fresh instance per call, so the gas and parking searches never share one command
        // object.
        return new UnifiedCategorySearchCommand();
    }

    @Override
    public SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> getParkingSearchCommand() {
        return new UnifiedCategorySearchCommand();
    }

    @Override
    public Collection<Integer> getGasCategoryIds()
    {
        // Returns the helper's own collection object, not a copy.
        return InsensitiveCategoryHelper.GAS_CATEGORY;
    }

    @Override
    public Collection<Integer> getParkingCategoryIds()
    {
        return InsensitiveCategoryHelper.PARKING_CATEGORY;
    }

    @Override
    public Collection<Integer> getGasBrandIds()
    {
        return InsensitiveCategoryHelper.GAS_BRNAD;
    }
}
