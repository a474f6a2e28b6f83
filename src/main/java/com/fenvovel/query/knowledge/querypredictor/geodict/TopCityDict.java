/*
 * Produces preferred prediction candidates from NamePredictionAPI.predictTopPlaceName, called with
 * the context's input, location, locale and the argument 20; GeoDictHelper.getNameCandidatesByFreq
 * converts the returned names into the PredictQuery list given back to the caller.
 */
package com.fenvovel.query.knowledge.querypredictor.geodict;

import com.fenvovel.onboard.search.wordsuggestion.api.internal.NamePredictionAPI;
import com.fenvovel.query.knowledge.querypredictor.PredictContext;
import com.fenvovel.query.knowledge.querypredictor.PredictQuery;
import com.fenvovel.query.knowledge.querypredictor.PreferredDict;

import java.util.List;

public class TopCityDict implements PreferredDict {

	@Override
	public List<PredictQuery> getPreferredCandidate(PredictContext context) {
		return GeoDictHelper.getNameCandidatesByFreq(NamePredictionAPI.predictTopPlaceName(
				context.getInput(), context.getLocation(), context.getLocale(),
				20));
	}
}
