/*
 * Scores autosuggest results and orders them for display. rankSuggestions or
 * rankSuggestionsWithoutWeight first updates each suggestion's distance with setDistance, then
 * wraps the suggestion in a data provider and runs it through a model of six weighted rankers from
 * createRankModel; the total becomes the suggestion weight, and each ranker's part is stored under
 * its simple class name. sortSuggestions then puts recent searches first and sorts the rest with
 * WeightComparator; it drops repeated labels and swaps exactly matched suggestions of missing
 * types into the visible window, reading the ExactMatchRanker score stored during ranking.
 */
package com.fenvovel.onboard.search.autosuggest.rank;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.autosuggest.commands.search.AbstractSuggestionSearchCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion.SuggestionType;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.DataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.impl.DefaultRankDataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.DistanceRanker;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.ExactMatchRanker;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.NameRanker;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.Ranker;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.TaskScoreRanker;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.TopBrandRanker;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.UnifiedNameRanker;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.WeightComparator;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.WeightRanker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RankUtil {
  /**
   * Each ranker's weight comes from RankingConfig, where an unconfigured key reads as 0. The flag
   * only chooses which name ranker is used, and both share the name ranker weight.
   */
  public static RankModel createRankModel(boolean usingUnifiedNameRanker) {
    RankModel rankModel = new RankModel();

    if (usingUnifiedNameRanker){
      rankModel.addRanker(new UnifiedNameRanker(RankingConfig
          .getInstance(), true), RankingConfig.getInstance().getNameRankerWeight());
    } else {
      rankModel.addRanker(new NameRanker(RankingConfig.getInstance(), true),
                          RankingConfig.getInstance().getNameRankerWeight());
    }

    rankModel.addRanker(new DistanceRanker(RankingConfig.getInstance()),
                        RankingConfig.getInstance().getDistanceRankerWeight());
    rankModel.addRanker(new TaskScoreRanker(RankingConfig.getInstance()),
                        RankingConfig.getInstance().getTaskScoreRankerWeight());
    rankModel.addRanker(new ExactMatchRanker(), RankingConfig.getInstance().getExactScoreRankerWeight());
    rankModel.addRanker(new TopBrandRanker(),RankingConfig.getInstance().getTopBrandScoreRankerWeight());
    rankModel
            .addRanker(new WeightRanker(), RankingConfig.getInstance().getWeightRankerWeight());
    return rankModel;
  }
  
  /**
   * Builds new lists, so the input list is left untouched. The returned list is not cut at
   * resultCount, so entries past the window stay in it.
   */
  public static List<Suggestion> sortSuggestions(List<Suggestion> suggestions, int resultCount) {
    List<Suggestion> recentPlaces = new ArrayList<Suggestion>();
    List<Suggestion> suggests = new ArrayList<Suggestion>();
    // Recent searches keep their input order and are never sorted by weight.
    for (Suggestion suggestion : suggestions) {
      if (suggestion.getTaskType() == TaskType.RECENT_SEARCHES) {
        recentPlaces.add(suggestion);
      } else {
        suggests.add(suggestion);
      }
    }
    Collections.sort(suggests, new WeightComparator());

    recentPlaces.addAll(suggests);

    // Labels are compared upper-cased under Locale.ROOT and the first occurrence wins, so a recent
    // search labelled "Cafe" hides a later place labelled "CAFE".
    Set<String> labelSet = new HashSet<String>();
    for (Iterator<Suggestion> iterator = recentPlaces.iterator(); iterator.hasNext();) {
      Suggestion suggestion = iterator.next();
      String label = suggestion.getLabel().toUpperCase(Locale.ROOT);
      if (labelSet.contains(label)) {
        iterator.remove();
      } else {
        labelSet.add(label);
      }
    }
    // A resultCount of zero or less, or an empty list, leaves showCount at zero or less and skips
    // the type balancing below.
    int showCount = Math.min(resultCount, recentPlaces.size());

    // 当有正常suggestion的时候，扫描全部结果，保证每种类型的都有，
    if (showCount > 0 && recentPlaces.get(showCount - 1).getType() != SuggestionType.QUERY) {
      int index = -1;
      EnumSet<SuggestionType> setType = EnumSet.noneOf(SuggestionType.class);
      // Collects the types visible in the first showCount entries. index ends at showCount, the
      // first entry outside the window.
      while (++index < showCount) {
        setType.add(recentPlaces.get(index).getType());
      }
      final int typeCount = SuggestionType.values().length;
      // Scan past the window for types not yet visible and move each match into the last visible
      // slot whose type also appears elsewhere in the window. The entry it replaces goes just
      // outside the window, so the size is unchanged and the next candidate still sits at
      // index + 1. A type already visible, including one promoted earlier, is never pushed out.
      while (setType.size() < typeCount && index < recentPlaces.size()) {
        Suggestion suggestion = recentPlaces.get(index);
        SuggestionType type = suggestion.getType();
        // A missing type is promoted only when its ExactMatchRanker score, stored under the same
        // key that rankSuggestions uses, is above 1.
        if (!setType.contains(type) && suggestion.getScoreMap().get(ExactMatchRanker.class.getSimpleName())>1) {
          // Example: with showCount 3 and window types QUERY, PLACE, PLACE, slot 2 is returned. An
          // exact ADDRESS match at index 4 then moves to index 2, and the displaced PLACE goes to
          // index 3.
          int slot = findReplaceableSlot(recentPlaces, showCount);
          // When every visible type is unique there is no slot, so the candidate stays where it is
          // and scanning goes on.
          if (slot >= 0) {
            recentPlaces.add(showCount, recentPlaces.set(slot, recentPlaces.remove(index)));
            setType.add(type);
          }
        }
        index++;
      }
    }
    return recentPlaces;
  }

  /**
   * Walks the window from its last entry backwards and returns the first index whose type also
   * appears at another window index. It returns -1 when all showCount types are distinct, so the
   * only holder of a type is never chosen.
   */
  private static int findReplaceableSlot(List<Suggestion> list, int showCount) {
    for (int j = showCount - 1; j >= 0; j--) {
      SuggestionType type = list.get(j).getType();
      for (int k = 0; k < showCount; k++) {
        if (k != j && list.get(k).getType() == type) {
          return j;
        }
      }
    }
    return -1;
  }

  /**
   * 计算每个suggestion的权重分数
   */
  public static void rankSuggestions(SuggestionRequest request, SuggestionContext context, List<Suggestion> suggestions) {
    // Null or empty input returns before any ranking model is built.
    if (suggestions == null || suggestions.isEmpty()) {
      return;
    }
    // One model is built per call and shared by every suggestion in the list.
    RankModel rankModel = createRankModel(request.isEnableUnification());
    for (Suggestion suggestion : suggestions) {
      // The distance is updated on the suggestion before the suggestion is handed to the data
      // provider and ranked.
      setDistance(request, context, suggestion);
      DataProvider dataProvider = createDataProvider(request, context, suggestion);
      RankScore rankscore = RankFacade.rank(dataProvider, rankModel);
      suggestion.setWeight(rankscore.getScore());

      Map<Ranker, Double> singleScores = rankscore.getSingleScores();
      Set<Ranker> keySet = singleScores.keySet();
      for (Ranker ranker : keySet) {
        // Keys are simple class names, which sortSuggestions relies on for ExactMatchRanker. With
        // unification on, the name score is stored under UnifiedNameRanker instead of NameRanker.
        suggestion.addSingleScore(ranker.getClass().getSimpleName(), singleScores.get(ranker));
      }
    }
  }

  /**
   * Passes the raw query, the suggestion, its task type name and the context languages. A
   * suggestion with a null task type throws here.
   */
  public static DataProvider createDataProvider(SuggestionRequest request, SuggestionContext context,
                                                   Suggestion suggestion) {
    return new DefaultRankDataProvider(request.getQuery(), suggestion, suggestion.getTaskType().name(),
                                    context.getLanguages());
  }

  /**
   * Only PLACE and ADDRESS suggestions get a new distance, and every other type has its current
   * distance written back unchanged.
   */
  public static void setDistance(SuggestionRequest request, SuggestionContext context, Suggestion suggestion) {
    SuggestionType type = suggestion.getType();
    float distance = suggestion.getDistance();
    switch (type) {
      case PLACE:
        // In the CN or TW region with a known admin area, distance is measured from the admin area
        // centre. Otherwise it is measured from the request's user latitude and longitude.
        if ((Region.is(Region.CN) || Region.is(Region.TW)) && context.getAdminArea() != null) {
          GeoCode loc = context.getAdminArea().getCenter();
          distance =
              AbstractSuggestionSearchCommand.getDistance(suggestion.getPlace().getLat(),
                                                          suggestion.getPlace().getLon(), loc.getLatitude(),
                                                          loc.getLongitude());
        } else {
          distance =
              AbstractSuggestionSearchCommand.getDistance(suggestion.getPlace().getLat(),
                                                          suggestion.getPlace().getLon(), request.getUserLat(),
                                                          request.getUserLon());

        }
        break;
      case ADDRESS:
        // Follows the same rule as PLACE, but uses the address location instead of the place
        // coordinates.
        if ((Region.is(Region.CN) || Region.is(Region.TW)) && context.getAdminArea() != null) {
          GeoCode loc = context.getAdminArea().getCenter();
          distance =
              AbstractSuggestionSearchCommand.getDistance(suggestion.getAddress().getLocation().getLatitude(),
                                                          suggestion.getAddress().getLocation().getLongitude(),
                                                          loc.getLatitude(), loc.getLongitude());
        } else {
          distance =
              AbstractSuggestionSearchCommand.getDistance(suggestion.getAddress().getLocation().getLatitude(),
                                                          suggestion.getAddress().getLocation().getLongitude(),
                                                          request.getUserLat(), request.getUserLon());
        }
        break;
      default:
        break;
    }
    suggestion.setDistance(distance);
  }

  /**
   * Follows the same flow as rankSuggestions but scores through RankFacade.rankWithoutWeight. The
   * result is still stored as the weight, together with each ranker's single score.
   */
  public static void rankSuggestionsWithoutWeight(SuggestionRequest request, SuggestionContext context,
                                                  List<Suggestion> suggestions) {
    if (suggestions == null || suggestions.isEmpty()) {
      return;
    }
    RankModel rankModel = createRankModel(request.isEnableUnification());
    for (Suggestion suggestion : suggestions) {
      setDistance(request, context, suggestion);
      DataProvider dataProvider = createDataProvider(request, context, suggestion);
      RankScore rankscore = RankFacade.rankWithoutWeight(dataProvider, rankModel);
      suggestion.setWeight(rankscore.getScore());

      Map<Ranker, Double> singleScores = rankscore.getSingleScores();
      Set<Ranker> keySet = singleScores.keySet();
      for (Ranker ranker : keySet) {
        suggestion.addSingleScore(ranker.getClass().getSimpleName(), singleScores.get(ranker));
      }
    }
  }
}
