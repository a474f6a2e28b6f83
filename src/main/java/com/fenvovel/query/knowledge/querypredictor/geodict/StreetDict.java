/*
 * Produces preferred prediction candidates from street names: NamePredictionAPI.predictStreetName
 * receives the context's input, location, locale and the argument 20, and
 * GeoDictHelper.getNameCandidatesByFreq turns the result into PredictQuery objects.
 */
package com.fenvovel.query.knowledge.querypredictor.geodict;

import com.fenvovel.onboard.search.wordsuggestion.api.internal.NamePredictionAPI;
import com.fenvovel.query.knowledge.querypredictor.PredictContext;
import com.fenvovel.query.knowledge.querypredictor.PredictQuery;
import com.fenvovel.query.knowledge.querypredictor.PreferredDict;

import java.util.List;

public class StreetDict implements PreferredDict {
	@Override
	public List<PredictQuery> getPreferredCandidate(PredictContext context) {
		return GeoDictHelper.getNameCandidatesByFreq(NamePredictionAPI.predictStreetName(
				context.getInput(), context.getLocation(), context.getLocale(),
				20));
	}
}
