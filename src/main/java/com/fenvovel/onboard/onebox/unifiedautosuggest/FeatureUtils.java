/*
 * Derives the four ranking features a suggestion carries (distance band, precision, importance and
 * pattern tier) from its raw distance, task type, place or address, and the per-ranker scores in
 * its score map, which are keyed by each ranker class's simple name. generateFeatures writes them
 * into the suggestion's Features object, which DistanceBandComparator reads. Distance and pattern
 * are recomputed on every call, while precision and importance are filled in only when null or
 * NoResult. Task types listed in adminTypes change the flag passed to the distance scorer.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import static com.fenvovel.onboard.search.autosuggest.datatypes.TaskType.*;

import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion.SuggestionType;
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
import java.util.Locale;
import java.util.Set;

public class FeatureUtils {

  /**
   * Lookup set, filled once from adminTypeArr by the static block below; isAdmin consults it to
   * decide the admin flag passed to DistanceScorer.
   */
  private static Set<TaskType> adminTypes = new HashSet<>();
  private static TaskType[] adminTypeArr = {CITY_LOCAL, CITY_GLOBAL, CITYSTATE_GLOBAL, TOPCITY_GLOBAL, POSTALCODE,
      KNOWLEDGE_ADMIN_SUGGESTION, KNOWLEDGE_SUGGESTION_NEARBY_CITY, KNOWLEDGE_SUGGESTION_NEARBY_ZIP,
      KNOWLEDGE_SUGGESTION_FARAWAY_FULL_ZIP,
      KNOWLEDGE_SUGGESTION_FARAWAY_CITY, KNOWLEDGE_SUGGESTION_POPULAR_CITY,
      KNOWLEDGE_SUGGESTION_POPULAR_COUNTY, KNOWLEDGE_SUGGESTION_CITY_STATE,
      KNOWLEDGE_SUGGESTION_CITY_COUNTRY, KNOWLEDGE_SUGGESTION_NEARBY_CITY_ZIP,
      KNOWLEDGE_SUGGESTION_POPULAR_ADMIN, KNOWLEDGE_SUGGESTION_LOCAL_ADMIN, KNOWLEDGE_SUGGESTION_GLOBAL_ADMIN,
      ADMIN_TAGGING, MULTIBOX_CITY, TOP_ADMIN, LOCAL_ADMIN, GLOBAL_ADMIN
  };
  static {
    for (TaskType taskType : adminTypeArr) {
      adminTypes.add(taskType);
    }
  }

  public static void generateFeatures(Suggestion suggestion) {
    final Features features = suggestion.getFeatures();
    features.setDistance(scoreDistance(suggestion));
    // An existing precision other than NoResult is kept, so a value already set on the Features is
    // not overwritten; the importance check below follows the same rule.
    if (features.getPrecision() == null || features.getPrecision() == Precision.NoResult) {
      features.setPrecision(scorePrecision(suggestion));
    }
    if (features.getImportance() == null || features.getImportance() == Importance.NoResult) {
      features.setImportance(scoreImportance(suggestion));
    }
    features.setPattern(scorePattern(suggestion));
  }

  /**
   * Maps the TaskScoreRanker score onto tiers using strict thresholds, so a score of exactly 450
   * gives Tier1 and exactly 400 gives Tier2. A missing score map or score gives Tier8.
   */
  private static Pattern scorePattern(Suggestion suggestion) {
    if (suggestion.getScoreMap() == null) {
      return Pattern.Tier8;
    }
    Double patternScore = suggestion.getScoreMap().get(TaskScoreRanker.class.getSimpleName());
    if (patternScore == null) {
      return Pattern.Tier8;
    }
    if (patternScore > 450) {
      return Pattern.Tier0;
    }
    // A CATEGORY_QUERY suggestion gets Tier1 whenever its score is 450 or lower; likewise, a
    // CHAIN_LABEL_LOCAL suggestion gets Tier2 whenever its score is 400 or lower.
    if (patternScore > 400 || suggestion.getTaskType() == TaskType.CATEGORY_QUERY) {
      return Pattern.Tier1;
    }
    if (patternScore > 300 || suggestion.getTaskType() == TaskType.CHAIN_LABEL_LOCAL) {
      return Pattern.Tier2;
    }
    if (patternScore > 250) {
      return Pattern.Tier3;
    }
    if (patternScore > 200) {
      return Pattern.Tier4;
    }
    if (patternScore > 150) {
      return Pattern.Tier5;
    }
    if (patternScore > 100) {
      return Pattern.Tier6;
    }
    // Scores in (50, 100] reach Tier7 only for task types without ALLFIELD in their name; for
    // example, a score of 75 with an all-fields task type drops to Tier8.
    if (patternScore > 50 && !containsAllFields(suggestion.getTaskType())) {
      return Pattern.Tier7;
    }
    return Pattern.Tier8;
  }

  private static boolean containsAllFields(TaskType taskType) {
    if (taskType == null) {
      return false;
    }
    String name = taskType.name();
    // A case-insensitive substring test, upper-cased with Locale.ROOT so the result does not
    // depend on the default locale.
    if(name.toUpperCase(Locale.ROOT).contains("ALLFIELD")){
      return true;
    }
    return false;
  }

  /**
   * Prefers the place's quantized importance, then the address importance, each only when better
   * than NotImportant; otherwise it falls back to the TopBrandRanker score.
   */
  private static Importance scoreImportance(Suggestion suggestion) {
    if (suggestion.getPlace() != null && suggestion.getPlace().getQuantizedImportance() != null
        && suggestion.getPlace().getQuantizedImportance().better(Importance.NotImportant)) {
      return suggestion.getPlace().getQuantizedImportance();
    }
    if (suggestion.getAddress() != null && suggestion.getAddress().getImportance() != null
        && suggestion.getAddress().getImportance().better(Importance.NotImportant)) {
      return suggestion.getAddress().getImportance();
    }
    if (suggestion.getScoreMap() == null) {
      return Importance.NotImportant;
    }
    Double topBrand = suggestion.getScoreMap().get(TopBrandRanker.class.getSimpleName());
    // A missing or below-10 brand score still gives QUERY suggestions LessImportant; every other
    // type gets NotImportant.
    if (topBrand == null || topBrand < 10) {
      if (suggestion.getType() == SuggestionType.QUERY) {
        return Importance.LessImportant;
      }
      return Importance.NotImportant;
    }
    // Brand scores from 10 up to 50 give MediumImportant, and 50 or more give LessImportant; for
    // example, 30 gives MediumImportant and 60 gives LessImportant.
    if (topBrand < 50) {
      return Importance.MediumImportant;
    }
    return Importance.LessImportant;
  }

  /**
   * QUERY suggestions are always Exact; ADDRESS suggestions and all other types use the two
   * separate name-score scales below.
   */
  private static Precision scorePrecision(Suggestion suggestion) {
    if (suggestion.getType() == SuggestionType.QUERY) {
      return Precision.Exact;
    }
    if (suggestion.getType() == SuggestionType.ADDRESS) {
      return scoreAddressPrecision(suggestion);
    }
    return scorePOIPrecision(suggestion);
  }

  private static Precision scorePOIPrecision(Suggestion suggestion) {
    if (suggestion.getScoreMap() == null) {
      return Precision.Fuzzy;
    }
    // An ExactMatchRanker score of 50 or more means Exact before the name score is looked at.
    Double exactMatchScore = suggestion.getScoreMap().get(ExactMatchRanker.class.getSimpleName());
    if (exactMatchScore != null && exactMatchScore >= 50) {
      return Precision.Exact;
    }
    Double nameScore = suggestion.getScoreMap().get(UnifiedNameRanker.class.getSimpleName());
    if (nameScore == null) {
      return Precision.Fuzzy;
    }
    // POI name scores use whole-number thresholds with inclusive bounds; for example, 30 gives
    // MediumExact and 9.9 gives MediumFuzzy.
    if (nameScore >= 48) {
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
    // Address name scores use fractional thresholds with inclusive bounds; for example, 0.60 gives
    // Medium and 0.97 gives MediumExact.
    if (nameScore >= 0.98) {
      return Precision.Exact;
    }
    if (nameScore >= .79) {
      return Precision.MediumExact;
    }
    if (nameScore >= .60) {
      return Precision.Medium;
    }
    if (nameScore >= .30) {
      return Precision.MediumFuzzy;
    }
    return Precision.Fuzzy;
  }

  /**
   * Delegates banding to the DistanceScorer singleton, passing the raw distance and whether the
   * task type is in adminTypes.
   */
  private static Distance scoreDistance(Suggestion suggestion) {
    return DistanceScorer.getInstance()
        .getDistance(suggestion.getDistance(), isAdmin(suggestion.getTaskType()));
  }

  /**
   * A null task type counts as non-admin and is not looked up.
   */
  private static boolean isAdmin(TaskType taskType) {
    if (taskType == null) {
      return false;
    }
    return adminTypes.contains(taskType);
  }


}
