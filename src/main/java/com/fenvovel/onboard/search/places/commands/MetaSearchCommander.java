/*
 * Declares what a provider of gas-station and parking metadata must expose: the search-flow
 * commands that run gas and parking searches over the place request, context and response types,
 * the category ids for both kinds, and the brand ids for gas, each id set as a collection of
 * integers.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.Collection;

/**
 * The interface to provide meta category/brand information for commands and searchers
 */
public interface MetaSearchCommander
{
    SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> getGasSearchCommand();
    Collection<Integer> getGasCategoryIds();
    Collection<Integer> getParkingCategoryIds();
    SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> getParkingSearchCommand();
    Collection<Integer> getGasBrandIds();
}
