/*
 * Turns one ranked suggestion into a Features value by mapping ranker scores to graded levels.
 * Precision, importance and pattern read the suggestion's score map, keyed by the simple class
 * name of the ranker that produced each score, and fall back to a fixed default level when the map
 * or key is missing. Distance is delegated to the DistanceScorer singleton, which is told whether
 * the task type belongs to the fixed administrative set built once at class load.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.ExactMatchRanker;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.TaskScoreRanker;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.TopBrandRanker;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.UnifiedNameRanker;
import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.DistanceScorer;

import java.util.HashSet;
import java.util.Set;

public class FeatureUtils {
	/**
	 * Filled once from adminTypeArr by the static block below and afterwards only read, by
	 * isAdmin.
	 */
	private static Set<TaskType> adminTypes = new HashSet<TaskType>();
	
	private static TaskType[] adminTypeArr = new TaskType[] {
		TaskType.CITY_LOCAL,
		TaskType.CITY_GLOBAL,
		TaskType.CITYSTATE_GLOBAL,
		TaskType.TOPCITY_GLOBAL,
		TaskType.POSTALCODE,

    	TaskType.KNOWLEDGE_ADMIN_SUGGESTION,
    	TaskType.KNOWLEDGE_SUGGESTION_NEARBY_CITY,
    	TaskType.KNOWLEDGE_SUGGESTION_NEARBY_ZIP,
    	TaskType.KNOWLEDGE_SUGGESTION_FARAWAY_FULL_ZIP,
    	TaskType.KNOWLEDGE_SUGGESTION_FARAWAY_CITY,
    	TaskType.KNOWLEDGE_SUGGESTION_POPULAR_CITY,
    	TaskType.KNOWLEDGE_SUGGESTION_POPULAR_COUNTY,
    	TaskType.KNOWLEDGE_SUGGESTION_CITY_STATE,
    	TaskType.KNOWLEDGE_SUGGESTION_CITY_COUNTRY,
    	TaskType.KNOWLEDGE_SUGGESTION_NEARBY_CITY_ZIP,
    	TaskType.KNOWLEDGE_SUGGESTION_POPULAR_ADMIN,
    	TaskType.KNOWLEDGE_SUGGESTION_LOCAL_ADMIN,
    	TaskType.KNOWLEDGE_SUGGESTION_GLOBAL_ADMIN,

    	TaskType.ADMIN_TAGGING,

    	TaskType.MULTIBOX_CITY,
    	
    	TaskType.TOP_ADMIN,
    	TaskType.LOCAL_ADMIN, 
    	TaskType.GLOBAL_ADMIN
	};
	
	static {
		for (TaskType type : adminTypeArr) {
			adminTypes.add(type);
		}
	}

	public static Features generateFeatures(Suggestion suggestion) {
		Features features = new Features();
		features.setDistance(scoreDistance(suggestion));
		features.setPrecision(scorePrecision(suggestion));
		features.setImportance(scoreImportance(suggestion));
		features.setPattern(scorePattern(suggestion));
		return features;
	}

	/**
	 * Thresholds are checked from the top down, so the first one passed wins. CATEGORY_QUERY lifts
	 * a suggestion to at least Tier1 and CHAIN_LABEL_LOCAL to at least Tier2 unless the score
	 * already earns higher. Examples: 420 gives Tier1, 120 gives Tier6, and 80 gives Tier7 unless
	 * the task type name contains ALLFIELD, in which case it drops to Tier8. A missing map or
	 * score also yields Tier8, never NoResult.
	 */
	private static Pattern scorePattern(Suggestion suggestion) {
		if (suggestion.getScoreMap() == null) {
			return Pattern.Tier8;
		}
		
		Double score = suggestion.getScoreMap().get(TaskScoreRanker.class.getSimpleName());
		
		if (score == null) {
			return Pattern.Tier8;
		}
		
		if (score > 450) {
			return Pattern.Tier0;
		}
		
		if (score > 400 || suggestion.getTaskType() == TaskType.CATEGORY_QUERY) {
			return Pattern.Tier1;
		}

		if (score > 300 || suggestion.getTaskType() == TaskType.CHAIN_LABEL_LOCAL) {
			return Pattern.Tier2;
		}
		
		if (score > 250) {
			return Pattern.Tier3;
		}

		if (score > 200) {
			return Pattern.Tier4;
		}

		if (score > 150) {
			return Pattern.Tier5;
		}

		if (score > 100) {
			return Pattern.Tier6;
		}
		
		if (score > 50 && !containsAllFields(suggestion.getTaskType())) {
			return Pattern.Tier7;
		}
		
		return Pattern.Tier8;
	}

	/**
	 * Matches any task type whose upper-cased name contains ALLFIELD; a null type gives false.
	 */
	private static boolean containsAllFields(TaskType taskType) {
		if(taskType == null) {
			return false;
		}
		if(taskType.name().toUpperCase().contains("ALLFIELD")) {
			return true;
		}
		return false;
	}

	/**
	 * Maps the TopBrandRanker score: missing or below 10 gives NotImportant, 10 up to just under
	 * 50 gives MediumImportant, and 50 or more gives LessImportant; for example 30 gives
	 * MediumImportant.
	 */
	private static Importance scoreImportance(Suggestion suggestion) {
		if (suggestion.getScoreMap() == null) {
			return Importance.NotImportant;
		}
		
		Double topBrandScore = suggestion.getScoreMap().get(TopBrandRanker.class.getSimpleName());
		if (topBrandScore == null || topBrandScore < 10) {
			return Importance.NotImportant;
		}
		
		if (topBrandScore < 50) {
			return Importance.MediumImportant;
		}
		
		return Importance.LessImportant;
	}

	/**
	 * Address suggestions and all other suggestion types band the name score on separate scales.
	 */
	private static Precision scorePrecision(Suggestion suggestion) {
		if (suggestion.getType() == Suggestion.SuggestionType.ADDRESS) {
			return scoreAddressPrecision(suggestion);
		} else {
			return scorePOIPrecision(suggestion);
		}
	}

	/**
	 * An exact-match score of 50 or more gives Exact whatever the name score. Otherwise the
	 * UnifiedNameRanker score is banded at 40, 30, 10 and 4; for example 35 gives MediumExact and
	 * 3 gives Fuzzy.
	 */
	private static Precision scorePOIPrecision(Suggestion suggestion) {
		if (suggestion.getScoreMap() == null) {
			return Precision.Fuzzy;
		}
		
		Double exactMatchScore = suggestion.getScoreMap().get(ExactMatchRanker.class.getSimpleName());
		if (exactMatchScore != null && exactMatchScore >= 50) {
			return Precision.Exact;
		}
		
		Double nameScore = suggestion.getScoreMap().get(UnifiedNameRanker.class.getSimpleName());
		if (nameScore == null) {
			return Precision.Fuzzy;
		}
		
		if (nameScore >= 40) {
			return Precision.Exact;
		}
		
		if (nameScore >= 30) {
			return Precision.MediumExact;
		}
		
		if (nameScore >= 10) {
			return Precision.Medium;
		}
		
		if (nameScore >= 4) {
			return Precision.MediumFuzzy;
		}
		
		return Precision.Fuzzy;
	}

	private static Precision scoreAddressPrecision(Suggestion suggestion) {
		if (suggestion.getScoreMap() == null) {
			return Precision.Fuzzy;
		}
		
		Double exactMatchScore = suggestion.getScoreMap().get(ExactMatchRanker.class.getSimpleName());
		if (exactMatchScore != null && exactMatchScore >= 50) {
			return Precision.Exact;
		}
		
		Double nameScore = suggestion.getScoreMap().get(UnifiedNameRanker.class.getSimpleName());
		if (nameScore == null) {
			return Precision.Fuzzy;
		}
		
		// Address name scores use fractional bands at 0.98, 0.80, 0.60 and 0.50, so 0.85 gives
		// MediumExact and 0.55 gives MediumFuzzy.
		if (nameScore >= 0.98) {
			return Precision.Exact;
		}
		
		if (nameScore >= 0.80) {
			return Precision.MediumExact;
		}
		
		if (nameScore >= 0.60) {
			return Precision.Medium;
		}
		
		if (nameScore >= 0.50) {
			return Precision.MediumFuzzy;
		}
		
		return Precision.Fuzzy;
	}

	private static Distance scoreDistance(Suggestion suggestion) {
		DistanceScorer distanceScorer = DistanceScorer.getInstance();
		// The raw suggestion distance and the admin flag are passed through as they are; how they
		// map to a Distance level is decided inside DistanceScorer.
		return distanceScorer.getDistance(suggestion.getDistance(), isAdmin(suggestion.getTaskType()));
	}

	private static boolean isAdmin(TaskType type) {
		if(type == null) {
			return false;
		}
		
		return adminTypes.contains(type);
	}
}
