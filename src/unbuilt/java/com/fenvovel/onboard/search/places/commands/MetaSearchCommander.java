/*
 * Declares what a provider must supply for gas and parking searches: a search-flow command for
 * each, plus the category id collections that belong to each.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.Collection;

public interface MetaSearchCommander {
    SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> getGasSearchCommand();

    Collection<Integer> getGasCategoryIds();

    Collection<Integer> getParkingCategoryIds();

    SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> getParkingSearchCommand();
}
