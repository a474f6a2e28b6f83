/*
 * Fills the street, brand and city prediction lists of a request's SuggestionContext from three
 * geo dictionaries. One PredictContext, built from the lowercased query, the user's coordinates
 * and the locale, is shared by all three lookups, and each dictionary's preferred candidates are
 * trimmed by getTopPredictQuery before being stored.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.querypredict;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.query.knowledge.querypredictor.PredictContext;
import com.fenvovel.query.knowledge.querypredictor.PredictQuery;
import com.fenvovel.query.knowledge.querypredictor.geodict.BrandDict;
import com.fenvovel.query.knowledge.querypredictor.geodict.CityDict;
import com.fenvovel.query.knowledge.querypredictor.geodict.StreetDict;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class GeoDictPredictor {
	private static double MAX_INTEGRAL_SCORE = 1.0D;
	private static double MAX_CANDIDATE_SIZE = 5.0D;
	private static int MAX_PREDICT_LENGTH = 5;

	public static void predictQuery(SuggestionRequest request, SuggestionContext context) {
		// Queries made only of digits and spaces, or longer than five characters, get no geo
		// prediction and leave the context's lists as they were.
		if ((StringUtils.isNumericSpace(request.getQuery()))
				|| (request.getQuery().length() > MAX_PREDICT_LENGTH)) {
			return;
		}
		GeoPoint currentGp = new GeoPoint(request.getUserLat(), request.getUserLon());
		StreetDict streeDict = new StreetDict();
		PredictContext pContext = new PredictContext(request.getQuery().toLowerCase(Locale.ROOT), currentGp,
				request.getLocale());
		List<PredictQuery> streetPredictQuery = streeDict.getPreferredCandidate(pContext);
		context.getSuggestionPredictQuery().setStreetPredictQuery(getTopPredictQuery(streetPredictQuery));

		BrandDict brandDict = new BrandDict();
		List<PredictQuery> brandsPredictQuery = brandDict.getPreferredCandidate(pContext);
		context.getSuggestionPredictQuery().setBrandPredictQuery(getTopPredictQuery(brandsPredictQuery));

		CityDict cdict = new CityDict();
		List<PredictQuery> cityPredictQuery = cdict.getPreferredCandidate(pContext);
		context.getSuggestionPredictQuery().setCityPredictQuery(getTopPredictQuery(cityPredictQuery));
	}

	/**
	 * Keeps candidates in order until five are kept or their running score reaches 1.0, keeping
	 * the one that triggers the stop. With scores 0.4, 0.3, 0.5 all three are kept, the total
	 * reaching 1.2 on the third; the size check runs before the score is added, so the fifth
	 * candidate's score is never counted.
	 */
	private static List<PredictQuery> getTopPredictQuery(List<PredictQuery> predictQuery) {
		List<PredictQuery> result = new ArrayList<>();
		double score = 0.0D;
		for (PredictQuery spred : predictQuery) {
			result.add(spred);
			if (result.size() >= MAX_CANDIDATE_SIZE) {
				break;
			}
			score += spred.getScore();
			if (score >= MAX_INTEGRAL_SCORE) {
				break;
			}
		}
		return result;
	}
}
