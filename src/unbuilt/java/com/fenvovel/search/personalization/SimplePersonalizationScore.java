/*
 * Scores one POI against a user's personal record and attaches the result as a
 * PersonalizationExplanation. The constructor fixes per-signal weights once from the context: near
 * home or work, when the context asks for it, the POI weight becomes -1 and the brand weight -0.5.
 * scoreAndExplain then tries the POI, brand and category signals in that order; each match is
 * scaled by its weight, stored as a relevance feature on the POI and added to the final score with
 * a fixed share.
 */
package com.fenvovel.search.personalization;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PlaceRelevanceScore;
import com.fenvovel.search.personalization.data.PersonalizationHelper;
import com.fenvovel.search.personalization.data.PersonalizationInfo;
import com.fenvovel.search.personalization.data.preference.BrandPreference;
import com.fenvovel.search.personalization.data.preference.CategoryPreference;
import com.fenvovel.search.personalization.data.preference.EntityPreference;
import com.fenvovel.search.personalization.data.preference.PoiPreference;
import com.fenvovel.search.personalization.data.preference.TimeBucket;

import java.util.List;

public class SimplePersonalizationScore {
	
	private PersonalizationInfo personalizationInfo;
	private PersonalizationContext context;
	/**
	 * Computed once in the constructor and used by every scoreAndExplain call on this instance.
	 */
	private PersonalizedWeight weight;

	/**
	 * Shares of each signal in the final score; the three sum to 1.0.
	 */
	static double  BRAND_PREFERED_SCORE_WEIGHT = 0.3;
	static double  CATEGORY_PREFERED_SCORE_WEIGHT = 0.2;
	static double  POI_PREFERED_SCORE_WEIGHT = 0.5;
	private static final String DRIVETO_ACTION = "703";

	public SimplePersonalizationScore(PersonalizationInfo personalizationInfo, 
			PersonalizationContext context) {
		this.personalizationInfo = personalizationInfo;
		this.context = context;
		weight = getPersonalizedWeight(personalizationInfo, context);
	}
	
	/**
	 * Weights within 0.0001 of zero skip their signal. With default weights, a POI match of 0.8
	 * and a brand match of 0.6 give 0.8*0.5 + 0.6*0.3 = 0.58 before any category term. Near home
	 * or work, that POI match becomes -0.8 and adds -0.4, and because the POI weight is negative
	 * the brand and category checks are skipped.
	 */
	public void scoreAndExplain(POI poi) {
		if (personalizationInfo.getPersonalRecord() == null) {
			return;
		}
		PersonalizationExplanation explanation = new PersonalizationExplanation();
		double finalScore = 0;
		boolean toDiscardRest = false;
		
		if (personalizationInfo.getPersonalRecord().getPoiRecords() != null && Math.abs(weight.poiWeight) > 0.0001) {
			PreferedScore poiPreferedScore = getPoiPreferedScore(poi, personalizationInfo, context);
			if (poiPreferedScore != null) {	
				poiPreferedScore.setScore(poiPreferedScore.getScore()* weight.poiWeight);
				explanation.setPreferedPoi(poiPreferedScore);
				finalScore += poiPreferedScore.getScore() * POI_PREFERED_SCORE_WEIGHT;
				poi.getRelevanceScore().setScore(
						PlaceRelevanceScore.PlaceRelevanceFeature.PersonalizedPoiScore,
						poiPreferedScore.getScore());
				if (weight.poiWeight < 0) {
					toDiscardRest = true;
				}
			}
		}
		
		if (!toDiscardRest && personalizationInfo.getPersonalRecord().getBrandRecords() != null && 
				Math.abs(weight.brandWeight)> 0.0001) {
			PreferedScore preferedBrandScore = getPreferedBrandScore(poi.getName(), personalizationInfo, context);
			if (preferedBrandScore != null) {
				preferedBrandScore.setScore(preferedBrandScore.getScore() * weight.brandWeight);				
				explanation.setPreferedBrand(preferedBrandScore);
				finalScore += preferedBrandScore.getScore() * BRAND_PREFERED_SCORE_WEIGHT;
				poi.getRelevanceScore().setScore(
						PlaceRelevanceScore.PlaceRelevanceFeature.PersonalizedBrandScore,
						preferedBrandScore.getScore());
				if (weight.brandWeight < 0) {
					toDiscardRest = true;
				}
			}
		}
		
		// Category scoring also needs the POI to carry at least one category id.
		if (!toDiscardRest && personalizationInfo.getPersonalRecord().getCategoryRecords() != null 
				&& Math.abs(weight.categoryWeight) > 0.0001 
				&& poi.getCategoryIds() != null
				&& poi.getCategoryIds().length > 0) {
			PreferedScore preferedSubCategoryScore = getPreferedSubCategoryScore(poi.getCategoryIds(), personalizationInfo, context);
			if (preferedSubCategoryScore != null) {
				preferedSubCategoryScore.setScore(preferedSubCategoryScore.getScore() * weight.categoryWeight);
				explanation.setPreferedCategory(preferedSubCategoryScore);
				finalScore += preferedSubCategoryScore.getScore() * CATEGORY_PREFERED_SCORE_WEIGHT;
				poi.getRelevanceScore().setScore(
						PlaceRelevanceScore.PlaceRelevanceFeature.PersonalizedCategoryScore,
						preferedSubCategoryScore.getScore());
			}
		}
		
		// The explanation is attached even when nothing matched, with score 0.
		explanation.setScore(finalScore);
		poi.setPersonalizationExplanation(explanation);
	}
	
	/**
	 * All three weights default to 1.0; the category weight is never changed here.
	 */
	public static PersonalizedWeight getPersonalizedWeight(
			PersonalizationInfo personalizationInfo,
			PersonalizationContext context) {
		PersonalizedWeight weight = new PersonalizedWeight();
		if (context.isToPenalizeNearHomeWork() && PersonalizationHelper.isNearHomeWork(personalizationInfo, context.getSearchLocation())) {
			weight.poiWeight = -1;
			weight.brandWeight = -0.5;
		}
		
		return weight;
	}

	public static class PersonalizedWeight {
		double poiWeight = 1.0;
		double brandWeight = 1.0;
		double categoryWeight = 1.0;
	}

	/**
	 * Returns null when the context has no time bucket or exactly one leaf category. Otherwise
	 * each preference whose id equals one of the POI's category ids is scored, with the
	 * time-matched confidence when its time bucket equals the context's and the plain confidence
	 * otherwise. The highest score wins, ties go to the higher freq, and on a full tie the earlier
	 * pick stays.
	 */
	static PreferedScore getPreferedSubCategoryScore(int[] categoryIds,
			PersonalizationInfo personalizationInfo,
			PersonalizationContext context) {
		double score = 0;
		if (context.getTimeBucket() == null) {
			// no context, ignore category preference
			return null;
		}
		
		if (context.getLeafCategoryList().size() == 1) {
			// a single leaf category gets no category preference score
			return null;
		}
		
		PreferedScore preferSub = null;

		for (CategoryPreference preference : personalizationInfo.getPersonalRecord().getCategoryRecords()) {
			for (Integer categoryId : categoryIds) {
				if (preference.getCategoryId().equals(categoryId)) {
					boolean isTimeMatched = false;
					if (preference.getTimeBucket().equals(context.getTimeBucket())) {
						score = CategoryPreference.QuantizedPreferedScore.getTimeMatchedConfidence(preference.getFreq());
						isTimeMatched = true;
					} else {
						score = CategoryPreference.QuantizedPreferedScore.getConfidence(preference.getFreq());
					}

					if (preferSub == null) {
						preferSub = new PreferedScore(preference, score, isTimeMatched);
					} else {
						// A candidate replaces the current pick when its score is higher, or
						// at an equal score when its freq is higher.
						if (score > preferSub.getScore()) {
							preferSub = new PreferedScore(preference, score, isTimeMatched);
						} else if (score == preferSub.getScore() && preference.getFreq() > preferSub.getRecord().getFreq()){
							preferSub = new PreferedScore(preference, score, isTimeMatched);
						}
 					}
				}
			}
		}

		return preferSub;
	}

	/**
	 * Returns the first brand whose name equals the POI name ignoring case, scored by the
	 * quantized confidence of its freq; the context is not used.
	 */
	static PreferedScore getPreferedBrandScore(String poiName, PersonalizationInfo personalizationInfo, PersonalizationContext context) {
		for (BrandPreference preference : personalizationInfo.getPersonalRecord().getBrandRecords()) {
			if (preference.getBrandName().equalsIgnoreCase(poiName)) {
				return new PreferedScore(preference, BrandPreference.QuantizedPreferenceScore.getConfidence(preference.getFreq())); 
			}
		}

		return null;
	}

	/**
	 * Scores only the first preference whose POI id equals the POI's id ignoring case.
	 */
	static PreferedScore getPoiPreferedScore(POI poi, PersonalizationInfo personalizationInfo,
			PersonalizationContext context) {
		List<PoiPreference> poiList = personalizationInfo.getPersonalRecord().getPoiRecords();
		for (int i=0; i<poiList.size(); i++) {
			PoiPreference preference = poiList.get(i);
			if (poi.getId().equalsIgnoreCase(preference.getPoiId())) {
				return getTimeBasedPreferedScore(preference, context);
			}
		}
		return null;
	}

	/**
	 * Starts from the action score, or 1 for a favorite. Given actions and a time bucket, the
	 * first DRIVETO_ACTION event in the same bucket raises the score by its time-matched
	 * confidence: base 0.4 with confidence 0.5 gives 0.4 + 0.4*0.5 = 0.6. Without such an event
	 * the score is halved, 0.4 to 0.2; without actions or a time bucket it is returned as is.
	 */
	static PreferedScore getTimeBasedPreferedScore(
			PoiPreference preference,
			PersonalizationContext context) {
		EntityPreference.Action[] actionArr = preference.getActions();
		double score = preference.getActionScore();
		if (preference.getType().equals(EntityPreference.Type.FAVORITE)) {
			score = 1;
		}
		boolean isTimeMatched = false;
		if (actionArr != null && context != null && context.getTimeBucket() != null) {
			TimeBucket timeBucket = context.getTimeBucket();
			int freq = -1;
		
			for (EntityPreference.Action actionTime : actionArr) {
				if (isHighConfidenceEvent(actionTime.getEventid()) && timeBucket.equals(actionTime.getTimeBucket())) {
					freq = actionTime.getFreq();
					isTimeMatched = true;
					break;
				}
			}
			if (isTimeMatched) {
				score += score * EntityPreference.QuantizedPreferedScore.getTimeMatchedConfidence(freq);
			} else {
				// half the original score
				score = 0.5 * score;
			}
		}

		return new PreferedScore(preference, score, isTimeMatched);
	}

	/**
	 * Expects a non-null event id; only DRIVETO_ACTION counts as high confidence.
	 */
	static boolean isHighConfidenceEvent(String eventId) {
		return (eventId.equals(DRIVETO_ACTION));
	}

}
