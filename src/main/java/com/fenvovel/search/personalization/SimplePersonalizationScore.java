/*
 * Scores one POI against a user's POI, brand and category preference records and writes the
 * sub-scores and an explanation onto the POI. The constructor derives per-kind weights from the
 * context once. scoreAndExplain then tries POI, then brand, then category, multiplying each
 * matched sub-score by its weight. Each weighted sub-score is stored as a relevance feature and
 * added to a total with the fixed mix 0.5, 0.3 and 0.2. A negative weight on a matched POI or
 * brand marks a penalty and skips the later kinds.
 */
package com.fenvovel.search.personalization;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PlaceRelevanceScore;
import com.fenvovel.search.personalization.data.PersonalizationHelper;
import com.fenvovel.search.personalization.data.PersonalizationInfo;
import com.fenvovel.search.personalization.data.preference.BrandPreference;
import com.fenvovel.search.personalization.data.preference.CategoryPreference;
import com.fenvovel.search.personalization.data.preference.PoiPreference;
import com.fenvovel.search.personalization.data.preference.TimeBucket;

import java.util.List;

public class SimplePersonalizationScore {
	/**
	 * The three mix weights sum to 1.0; they are not final, so same-package code can change them
	 * for every instance.
	 */
	static double BRAND_PREFERED_SCORE_WEIGHT = 0.3;
	static double CATEGORY_PREFERED_SCORE_WEIGHT = 0.2;
	static double POI_PREFERED_SCORE_WEIGHT = 0.5;
	private PersonalizationInfo personalizationInfo;
	private PersonalizationContext context;
	private PersonalizedWeight weight;
	// "get driveto" is treated as the high confidence "go to" action
	private static final String DRIVETO_ACTION = "703";

	public SimplePersonalizationScore(PersonalizationInfo personalizationInfo, PersonalizationContext context) {
		super();
		this.personalizationInfo = personalizationInfo;
		this.context = context;
		// Weights are fixed at construction, so later changes to the context's penalty flag or
		// location have no effect on this scorer.
		this.weight = SimplePersonalizationScore.getPersonalizedWeight(personalizationInfo, context);
	}

	public void scoreAndExplain(POI poi) {
		// Without a personal record the POI is left untouched and gets no explanation.
		if (personalizationInfo.getPersonalRecord() == null) {
			return;
		}
		//to calculate the sub score of every record
		PersonalizationExplanation explanation = new PersonalizationExplanation();
		double totalScore = 0.0;
		boolean isPenalty = false;

		// calculate poi prefered score
		if (personalizationInfo.getPersonalRecord().getPoiRecords() != null && Math.abs(weight.poiWeight) > 0.0001) {
			PreferedScore poiPS = SimplePersonalizationScore.getPoiPreferedScore(poi, personalizationInfo, this.context);
			if (null != poiPS) {
				// Mutates the returned object, so the explanation and the relevance feature hold
				// the weighted value; e.g. raw 1.5 with weight -1.0 stores -1.5 and adds -0.75 to
				// the total.
				poiPS.setScore(poiPS.getScore() * weight.poiWeight);
				explanation.setPreferedPoi(poiPS);
				totalScore += poiPS.getScore() * POI_PREFERED_SCORE_WEIGHT;
				poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.PersonalizedPoiScore,
						poiPS.getScore());
				// A penalty is flagged only when a POI record matched; an unmatched POI still lets
				// brand scoring run under a negative brand weight.
				isPenalty = (weight.poiWeight < 0);
			}
		}

		// calculate the brand prefered score
		if (!isPenalty && personalizationInfo.getPersonalRecord().getBrandRecords() != null
				&& Math.abs(weight.brandWeight) > 0.0001) {
			// The first brand record whose name equals the POI name, ignoring case, decides the
			// brand score.
			PreferedScore brandPS = SimplePersonalizationScore.getPreferedBrandScore(poi.getName(), personalizationInfo,
					this.context);
			if (null != brandPS) {
				brandPS.setScore(brandPS.getScore() * weight.brandWeight);
				explanation.setPreferedBrand(brandPS);
				totalScore += brandPS.getScore() * BRAND_PREFERED_SCORE_WEIGHT;
				poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.PersonalizedBrandScore,
						brandPS.getScore());
				isPenalty = (weight.brandWeight < 0);
			}
		}

		// calculate the category prefered score
		if (!isPenalty && personalizationInfo.getPersonalRecord().getCategoryRecords() != null
				&& Math.abs(weight.categoryWeight) > 0.0001 && poi.getCategoryIds() != null
				&& poi.getCategoryIds().length > 0) {
			// Category weight stays 1.0 because getPersonalizedWeight never changes it, so this
			// runs whenever no penalty was set and the POI has categories.
			PreferedScore categoryPS = SimplePersonalizationScore.getPreferedSubCategoryScore(poi.getCategoryIds(),
					personalizationInfo, this.context);
			if (null != categoryPS) {
				categoryPS.setScore(categoryPS.getScore() * weight.categoryWeight);
				explanation.setPreferedCategory(categoryPS);
				totalScore += categoryPS.getScore() * CATEGORY_PREFERED_SCORE_WEIGHT;
				poi.getRelevanceScore().setScore(PlaceRelevanceScore.PlaceRelevanceFeature.PersonalizedCategoryScore,
						categoryPS.getScore());
			}
		}

		// The total sums only the kinds that matched; e.g. POI 1.0 and brand 0.6 give 0.5 + 0.18 =
		// 0.68.
		explanation.setScore(totalScore);
		poi.setPersonalizationExplanation(explanation);
	}

	public static PersonalizedWeight getPersonalizedWeight(PersonalizationInfo personalizationInfo,
			PersonalizationContext context) {
		PersonalizedWeight weight = new PersonalizedWeight();
		// Both the context flag and the near home/work test must hold; then POI weight is -1.0,
		// brand -0.5 and category stays 1.0.
		if (context.isToPenalizeNearHomeWork()
				&& PersonalizationHelper.isNearHomeWork(personalizationInfo, context.getSearchLocation())) {
			weight.poiWeight = -1.0;
			weight.brandWeight = -0.5;
		}
		return weight;
	}

	static PreferedScore getPreferedSubCategoryScore(int[] subCategories,
			PersonalizationInfo personalizationInfo, PersonalizationContext context) {
		// Without a request time bucket the category score is skipped entirely.
		if (context.getTimeBucket() == null) {
			return null;
		}

		// getLeafCategoryList must be non-null here; exactly one leaf category disables category
		// scoring.
		if( context.getLeafCategoryList().size() == 1 )
		{
		    return null;
		}
		PreferedScore categoryPS = null;

		// Every record is compared with every POI category, so a record matching several
		// categories is scored once per match.
		for (CategoryPreference record : personalizationInfo.getPersonalRecord().getCategoryRecords()) {
		    for ( Integer category : subCategories )
	        {
		        if ( record.getCategoryId().equals( category ) )
	            {
	                double score = 0.0;
	                boolean timeMatched = false;
	                // Records from the request's time bucket use the time-matched confidence
	                // table, others the plain one.
	                if (record.getTimeBucket().equals(context.getTimeBucket())) {
	                    score = CategoryPreference.QuantizedPreferedScore.getTimeMatchedConfidence(record.getFreq());
	                    timeMatched = true;
	                } else {
	                    score = CategoryPreference.QuantizedPreferedScore.getConfidence(record.getFreq());
	                }
	                // A later match replaces the current one when its score is higher, or at an
	                // equal score when its frequency is higher.
	                if (categoryPS == null || (score > categoryPS.getScore()
	                        || score == categoryPS.getScore() && record.getFreq() > categoryPS.getRecord().getFreq())) {
	                    categoryPS = new PreferedScore(record, score, timeMatched);
	                }
	            }
	        }
		}
		return categoryPS;
	}

	static PreferedScore getPreferedBrandScore(String brandName, PersonalizationInfo personalizationInfo,
			PersonalizationContext context) {
		// Brand scores use only the frequency table and never the request time bucket.
		for (BrandPreference record : personalizationInfo.getPersonalRecord().getBrandRecords()) {
			if (record.getBrandName().equalsIgnoreCase(brandName)) {
				return new PreferedScore(record,
						BrandPreference.QuantizedPreferenceScore.getConfidence(record.getFreq()));
			}
		}
		return null;
	}

	static PreferedScore getPoiPreferedScore(POI poi, PersonalizationInfo personalizationInfo,
			PersonalizationContext context) {
		List<PoiPreference> poiRecords = personalizationInfo.getPersonalRecord().getPoiRecords();
		for (int i = 0; i < poiRecords.size(); i++) {
			PoiPreference prefer = poiRecords.get(i);
			// The first POI record whose id equals the POI id, ignoring case, is used; poi.getId()
			// must be non-null.
			if (poi.getId().equalsIgnoreCase(prefer.getPoiId())) {
				return getTimeBasedPreferedScore(prefer, context);
			}
		}

		return null;
	}

	static PreferedScore getTimeBasedPreferedScore(PoiPreference poi,
			PersonalizationContext context) {
		PoiPreference.Action[] actions = poi.getActions();
		// when FAVORITE exist, override user action score with maximum score,
		// i.e. 1.0
		double actionScore = poi.getActionScore();
		if (poi.getType().equals(PoiPreference.Type.FAVORITE)) {
			actionScore = 1.0;
		}

		boolean timeMatched = false;

		// Time adjustment needs actions, a context and a time bucket; if any is missing the base
		// score passes through unchanged and unmatched.
		if (actions != null && context != null && context.getTimeBucket() != null) {
			TimeBucket tb = context.getTimeBucket();
			int freq = -1;
			for (PoiPreference.Action action : actions) {
				String eventId = action.getEventid();
				// Only driveto events in the request's bucket count; the first one found supplies
				// the frequency and ends the loop.
				if (isHighConfidenceEvent(eventId)) {
					if (tb.equals(action.getTimeBucket())) {
						freq = action.getFreq();
						timeMatched = true;
						break;
					}
				}
			}

			if (timeMatched) {
				// The base score grows by its own product with the time-matched confidence, e.g.
				// base 0.8 with confidence 0.5 gives 1.2, while no match halves it to 0.4.
				actionScore = actionScore + actionScore
						* PoiPreference.QuantizedPreferedScore.getTimeMatchedConfidence(freq);
			} else {
				// when timeBucked is not matched, penalize by 0.5
				actionScore = actionScore * 0.5;
			}
		}

		return new PreferedScore(poi, actionScore, timeMatched);
	}

	/**
	 * The get driveto action is treated as the high confidence event.
	 */
	static boolean isHighConfidenceEvent(String eventId) {
		// eventId must be non-null because equals is called on it.
		return eventId.equals(DRIVETO_ACTION);
	}

	/**
	 * weight to adjust the prefered score of every preference record, by
	 * default, the weight is 1.0, i.e. no adjusting
	 */
	public static class PersonalizedWeight {
		double poiWeight = 1.0;
		double brandWeight = 1.0;
		double categoryWeight = 1.0;
	}
}
