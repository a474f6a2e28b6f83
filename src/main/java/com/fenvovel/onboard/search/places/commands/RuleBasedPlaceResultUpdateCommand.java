/*
 * Applies rule-based category exclusion to the context's candidates and runs only when that list
 * is non-empty. For each POI it asks the updater which categories the rules exclude for it. A POI
 * with no such categories passes unchanged. One with excluded categories is either dropped or kept
 * with its categories updated, depending on the categories the search asked for. The kept POIs, in
 * their original order, replace the candidate list.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.PlaceSearchContextHelper;
import com.fenvovel.onboard.search.places.commands.utils.RuleBasedPlaceCategoryUpdater;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class RuleBasedPlaceResultUpdateCommand
		extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

	@Override
	protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
			ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
			throws SearchFlowException {
		PlaceSearchContext context = contextWrapper.getContext();
		// remove special places from candidates list based on rules
		List<POI> filteredList = new ArrayList<POI>();
		for (POI poi : context.getCandidates()) {
			List<Integer> ruleBasedExcludeCategoryList = RuleBasedPlaceCategoryUpdater
					.getRuleBasedExcludeCategoryList(poi);
			if (CollectionUtils.isNotEmpty(ruleBasedExcludeCategoryList)) {
				// This compares the POI's rule-excluded categories with the search category ids.
				// When it returns false, the POI's categories are rewritten using the excluded
				// list before the POI is kept; otherwise the POI is left out.
				if (!RuleBasedPlaceCategoryUpdater.needExcludeFromResult(ruleBasedExcludeCategoryList,
						PlaceSearchContextHelper.getSearchCategoryIdList(context))) {
					RuleBasedPlaceCategoryUpdater.updatePOICategoryWithExcludedCatList(poi,
							ruleBasedExcludeCategoryList);
					filteredList.add(poi);
				}
			} else
				filteredList.add(poi);
		}

		context.setCandidates(filteredList);
	}

	@Override
	protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
			ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) {
		// CollectionUtils.isEmpty is true for both null and empty lists, so doExecute never
		// iterates a null candidate list.
		if (CollectionUtils.isEmpty(contextWrapper.getContext().getCandidates()))
			return true;

		return false;
	}

}
