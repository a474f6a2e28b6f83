/*
 * Holds autosuggest ranking settings that are read once from SearchConfig when the class loads.
 * These are six ranker weights, scoring parameters, a task score map, a hot category set and a
 * recent search radius. All values live in static fields that the static block fills through
 * initProperties, the single instance only exposes getters, and nothing shown changes the values
 * after loading.
 */
package com.fenvovel.onboard.search.autosuggest.rank.config;

import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.search.autosuggest.AutoSuggestException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The Class RankingConfig loads the ranker's properties
 */
public class RankingConfig {
  /**
   * Task score entries are separated by commas and each key is joined to its score by an equals
   * sign, as in taxi=2,food=1.5.
   */
  private static final char TASK_SCORE_DELIMETER = ',';
  private static final char TASK_SCORE_PAIR_DELIMETER = '=';
  private static final String KEY_TASK_SCORE_MAP = "as-ranking_task_score_map";
  private static final String KEY_HOT_CATEGORY = "as-ranking-hot_categories";
  private static final String KEY_RECENT_SEARCH_RADIUS = "as-recent_search_radius";

  private static double nameRankerWeight;
  private static double distanceRankerWeight;
  private static double taskScoreRankerWeight;
  private static double exactScoreRankerWeight;
  private static double weightRankerWeight;
  private static double topBrandScoreRankerWeight;
  private static double maxScore;
  private static double decayedParameter;
  private static double orderWeight;
  private static double preWeight;
  private static double prefixBonus;
  private static double containsBonus;
  private static double lengthPenalty;
  /**
   * Fixed at 10 and not read from configuration.
   */
  private static double maxConsiderLength = 10;
  private static int recentSearchRadiusInMeter = Integer.MAX_VALUE;

  private static RankingConfig instance = new RankingConfig();

  private static Map<String, Double> taskScoreMap = new HashMap<String, Double>();
  private static Set<String> hotCategorySet = new HashSet<String>();
  /**
   * Neither the timeout nor the word suggestion flag is read from configuration, so both keep
   * these initial values.
   */
  private static long autoSuggestTimeOut = 2000;
  private static boolean integrateWordSuggestion = false;
 
  static {
    initProperties();
  }

  private RankingConfig() {
  }

  /**
   * Get method
   */
  public static RankingConfig getInstance() {
    return instance;
  }

  /**
   * A missing key yields 0 instead of an error.
   */
  private static double initDoubleValue(String key) {
    if (SearchConfig.getConf().hasPath(key)) {
      return SearchConfig.getConf().getDouble(key);
    } else {
      return 0;
    }
  }

  private static void initTaskScoreMap() {
    if (!SearchConfig.getConf().hasPath(KEY_TASK_SCORE_MAP)) {
      return;
    }
    String scoreProperty = SearchConfig.getConf().getString(KEY_TASK_SCORE_MAP);
    if (StringUtils.isEmpty(scoreProperty)) {
      return;
    }
    // StringUtils.split drops empty tokens and treats adjacent separators as one, so "a=1,,b=2"
    // gives two pairs.
    String[] scorePairs = StringUtils.split(scoreProperty, TASK_SCORE_DELIMETER);
    if (null == scorePairs || scorePairs.length == 0) {
      return;
    }
    for (String scorePair : scorePairs) {
      String[] scoreSplits = StringUtils.split(StringUtils.trim(scorePair), TASK_SCORE_PAIR_DELIMETER);
      // A pair must split into exactly two parts, so "a" and "a=1=2" are skipped. "a==1" still
      // yields a and 1 because repeated separators collapse.
      if (null == scoreSplits || scoreSplits.length != 2) {
        continue;
      }
      String splitKey = StringUtils.trim(scoreSplits[0]);
      String splitScore = StringUtils.trim(scoreSplits[1]);
      if (StringUtils.isEmpty(splitKey) || StringUtils.isEmpty(splitScore)) {
        continue;
      }
      // Keys are upper-cased with the default locale, so lookups must use upper-case task names.
      splitKey = splitKey.toUpperCase();
      // -1 marks an unparsable score, so a configured score of exactly -1 is dropped as well. For
      // example, "taxi=2, food=abc, x=-1" yields only TAXI=2.0.
      double scoreValue = -1;
      try {
        scoreValue = Double.valueOf(splitScore);
      } catch (NumberFormatException e) {
        // ignore
      }
      if (scoreValue != -1) {
        taskScoreMap.put(splitKey, scoreValue);
      }
    }
  }

  private static void initHotCategory() {
    if (!SearchConfig.getConf().hasPath(KEY_HOT_CATEGORY)) {
      return;
    }
    String hotCategoryProperty = SearchConfig.getConf().getString(KEY_HOT_CATEGORY);
    if (StringUtils.isEmpty(hotCategoryProperty)) {
      return;
    }
    // Categories are trimmed and blank ones dropped, but their case is kept, unlike task score
    // keys.
    String[] categoryArray = StringUtils.split(hotCategoryProperty, ",");
    if (null == categoryArray || categoryArray.length == 0) {
      return;
    }
    for (String category : categoryArray) {
      category = StringUtils.trim(category);
      if (StringUtils.isNotEmpty(category)) {
        hotCategorySet.add(category);
      }
    }
  }

  /**
   * Runs once from the static block. Absent keys give 0 for each double and leave the radius at
   * Integer.MAX_VALUE.
   */
  private static void initProperties() throws AutoSuggestException {
    nameRankerWeight = initDoubleValue("as-ranking-weight-name_ranker");
    distanceRankerWeight = initDoubleValue("as-ranking-weight-distance_ranker");
    taskScoreRankerWeight = initDoubleValue("as-ranking-weight-task_score_ranker");
    exactScoreRankerWeight = initDoubleValue("as-ranking-weight-exact_score_ranker");
    topBrandScoreRankerWeight = initDoubleValue("as-ranking-weight-top_brand_score_ranker");
    weightRankerWeight = initDoubleValue("as-ranking-weight-weight_score_ranker");
    initTaskScoreMap();
    maxScore = initDoubleValue("as-ranking-max_score");
    decayedParameter = initDoubleValue("as-ranking-decayed_parameter");
    orderWeight = initDoubleValue("as-ranking-order_weight");
    preWeight = initDoubleValue("as-ranking-pre_weight");
    prefixBonus = initDoubleValue("as-ranking-prefix_bonus");
    containsBonus = initDoubleValue("as-ranking-contains_bonus");
    lengthPenalty = initDoubleValue("as-ranking-length_penalty");
    initHotCategory();
    if (SearchConfig.getConf().hasPath(KEY_RECENT_SEARCH_RADIUS)) {
      recentSearchRadiusInMeter = SearchConfig.getConf().getInt(KEY_RECENT_SEARCH_RADIUS);
    }
  }

  /**
   * Get method
   */
  public double getNameRankerWeight() {
    return nameRankerWeight;
  }

  /**
   * Get method
   */
  public double getDistanceRankerWeight() {
    return distanceRankerWeight;
  }

  /**
   * Get method
   */
  public double getTaskScoreRankerWeight() {
    return taskScoreRankerWeight;
  }
  
  /**
   * Get method
   */
  public double getMaxScore() {
    return maxScore;
  }

  /**
   * Get method
   */
  public double getDecayedParameter() {
    return decayedParameter;
  }

  /**
   * Get method
   */
  public double getOrderWeight() {
    return orderWeight;
  }

  /**
   * Get method
   */
  public double getPreWeight() {
    return preWeight;
  }

  /**
   * Get method
   */
  public double getPrefixBonus() {
    return prefixBonus;
  }

  /**
   * Get method
   */
  public double getLengthPenalty() {
    return lengthPenalty;
  }

  /**
   * Get method
   */
  public double getMaxConsiderLength() {
    return maxConsiderLength;
  }

  /**
   * Get method
   */
  public Map<String, Double> getTaskScoreMap() {
    // Returns the shared static map itself, so any change made through it is seen by every caller.
    return taskScoreMap;
  }
  
  /**
   * Get method
   */
  public double getExactScoreRankerWeight() {
    return exactScoreRankerWeight;
  }
  
  /**
   * Get method
   */
  public double getWeightRankerWeight() {
    return weightRankerWeight;
  }

  /**
   * Get method
   */
  public double getContainsBonus() {
    return containsBonus;
  }

  /**
   * Get method
   */
  public int getRecentSearchRadiusInMeter() {
    // Integer.MAX_VALUE when the radius key is not configured.
    return recentSearchRadiusInMeter;
  }

  /**
   * Get method
   */
  public double getTopBrandScoreRankerWeight() {
    return topBrandScoreRankerWeight;
  }

  /**
   * Get method
   */
  public Set<String> getHotCategorySet() {
    // Returns the shared static set itself rather than a copy.
    return hotCategorySet;
  }
  
  /**
   * Get method
   */
  public long getAutoSuggestQueryTimeOut() {
      return autoSuggestTimeOut;
  }
  
  /**
   * Get method
   */
  public boolean getIntegrateWordSuggestion() {
      return integrateWordSuggestion;
  }
}
