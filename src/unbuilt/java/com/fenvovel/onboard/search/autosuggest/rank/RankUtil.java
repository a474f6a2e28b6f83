/*
 * Scores and orders autosuggest suggestions. rankSuggestions and rankSuggestionsWithoutWeight
 * build a fresh six-ranker model from RankingConfig and compute each suggestion's distance. They
 * rank it through RankFacade, then write the total into the suggestion's weight and each ranker's
 * part under the ranker's simple class name. sortSuggestions puts recent searches first, sorts the
 * rest with WeightComparator and removes duplicate labels regardless of case. It may then promote
 * an item of a type missing from the top n, judged by the score stored under ExactMatchRanker's
 * simple name, the same key the ranking methods write.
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
import com.fenvovel.onboard.search.autosuggest.rank.ranker.WeightComparator;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.WeightRanker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RankUtil {

    /**
     * Builds new ranker objects on every call and pairs each with its weight from the config
     * singleton. A weight of 0.0, which is what every weight stays when no properties file loads,
     * makes that ranker add nothing under RankFacade.rank.
     */
    public static RankModel createRankModel() {
        RankModel rankModel = new RankModel();
        // add all rankers
         rankModel.addRanker(new NameRanker(RankingConfig.getInstance(), Boolean.valueOf(true)), RankingConfig.getInstance().getNameRankerWeight())
                 .addRanker(new DistanceRanker(RankingConfig.getInstance()), RankingConfig.getInstance().getDistanceRankerWeight())
                 .addRanker(new TaskScoreRanker(RankingConfig.getInstance()), RankingConfig.getInstance().getTaskScoreRankerWeight())
                 .addRanker(new ExactMatchRanker(), RankingConfig.getInstance().getExactScoreRankerWeight())
                 .addRanker(new TopBrandRanker(), RankingConfig.getInstance().getTopBrandScoreRankerWeight())
                 .addRanker(new WeightRanker(), RankingConfig.getInstance().getWeightRankerWeight());
        return rankModel;
    }

    /**
     * Returns a new list and leaves the input list's order untouched. Recent searches keep their
     * input order at the front and are never sorted by weight. A topN of zero or less, or an empty
     * input, skips the promotion step.
     */
    public static List<Suggestion> sortSuggestions(List<Suggestion> suggestions, int topN) {
        List<Suggestion> sortedList = new ArrayList<Suggestion>();
        List<Suggestion> normalList = new ArrayList<Suggestion>();
        for (Suggestion suggestion : suggestions) {
            // seperate recent search and other suggestions
            if (suggestion.getTaskType() == TaskType.RECENT_SEARCHES) {
                sortedList.add(suggestion);
            } else {
                normalList.add(suggestion);
            }
        }
        // Collections.sort is stable, so items that WeightComparator ranks as equal keep their
        // input order.
        Collections.sort(normalList, new WeightComparator());

        sortedList.addAll(normalList);

        // removing duplicates
        Set<String> uniqueLabels = new HashSet<String>();
        // The first item with a given label wins, so a recent search beats a ranked item with the
        // same label. Every label must be non-null, because it is upper-cased below.
        Iterator<Suggestion> iterator = sortedList.iterator();
        while (iterator.hasNext()) {
            Suggestion suggestion = iterator.next();
            String label = suggestion.getLabel();
            // Upper-casing makes "Cafe" and "CAFE" the same key, so the later of the two is
            // removed.
            label = label.toUpperCase();
            if (uniqueLabels.contains(label)) {
                iterator.remove();
            } else {
                uniqueLabels.add(label);
            }
        }

        // try to put highly related items within top n, the main idea is to make
        // sure all kinds of results "found" show in top n
        int index = Math.min(topN, sortedList.size());

        // With topN 3 and five items, index is 3. Promotion is tried only if the third item is not
        // a QUERY.
        if (index > 0 && sortedList.get(index - 1).getType() != SuggestionType.QUERY) {
            int i = -1;

            EnumSet<SuggestionType> all = EnumSet.noneOf(SuggestionType.class);

            // add all types of result in top n into all set
            while (++i < index) {
                Suggestion temp = sortedList.get(i);
                all.add(temp.getType());
            }

            // The scan stops as soon as every SuggestionType appears in the top n, or when the
            // list runs out.
            int total = SuggestionType.values().length;

            // try to promote to highly related ones from the rest to top n
            for (; all.size() < total && i < sortedList.size(); i++) {
                Suggestion temp = sortedList.get(i);
                // if it has the same type as in top n, don't consider it
                if (all.contains(temp.getType())) {
                    continue;
                }

                if (temp.getScoreMap().get(ExactMatchRanker.class.getSimpleName()) > 1.0d) {
                    // The item takes the last top-n slot whose type also appears elsewhere in the
                    // top n, and the item it replaces moves to just after the top n, so the items
                    // between shift down one. Position i then holds an item that was already
                    // checked, so nothing is skipped after i++.
                    int slot = findReplaceableSlot(sortedList, index);
                    // With -1 nothing moves and the type is not added. Because the top n is
                    // unchanged, every later candidate also gets -1.
                    if (slot >= 0) {
                        // Example: types [PLACE, ADDRESS, PLACE, QUERY] with index 3 and the QUERY
                        // at i 3 give slot 2, so the list becomes [PLACE, ADDRESS, QUERY, PLACE].
                        sortedList.add(index, sortedList.set(slot, sortedList.remove(i)));
                        all.add(temp.getType());
                    }
                }
            }
        }

        return sortedList;
    }

    /**
     * Searches from the end of the top n for a position whose type also occurs at another top-n
     * position, and returns -1 if every top-n type is distinct. Replacing that item never drops a
     * type from the top n. Example: [PLACE, ADDRESS, PLACE] with index 3 gives 2, and [PLACE,
     * ADDRESS, QUERY] gives -1.
     */
    private static int findReplaceableSlot(List<Suggestion> list, int index) {
        for (int j = index - 1; j >= 0; j--) {
            SuggestionType type = list.get(j).getType();
            for (int k = 0; k < index; k++) {
                if (k != j && list.get(k).getType() == type) {
                    return j;
                }
            }
        }
        return -1;
    }

    /**
     * Changes each suggestion in place by setting its distance, its weight and its per-ranker
     * scores. A null or empty list returns before any model is built.
     */
    public static void rankSuggestions(SuggestionRequest request,
                                       SuggestionContext context, List<Suggestion> suggestions) {
        if (suggestions == null || suggestions.isEmpty()) {
            return;
        }
        RankModel rankModel = createRankModel();

        for (Suggestion suggestion : suggestions) {
            // process distance
            setDistance(request, context, suggestion);

            RankScore score = RankFacade.rank(createDataProvider(request,
                    context, suggestion), rankModel);

            // set the weight and other infos
            suggestion.setWeight(score.getScore());
            Map<Ranker, Double> singleRankScoreMap = score.getSingleScores();
            for (Ranker ranker : singleRankScoreMap.keySet()) {
                // Each ranker class appears once in createRankModel, so no two entries share a
                // simple-name key.
                suggestion.addSingleScore(ranker.getClass().getSimpleName(), singleRankScoreMap.get(ranker));
            }
        }
    }

    public static DataProvider createDataProvider(SuggestionRequest request,
                                                  SuggestionContext context, Suggestion suggestion) {
        // Every suggestion needs a non-null task type, because its enum name is passed as the
        // provider's task key.
        return new DefaultRankDataProvider(request.getQuery(), suggestion, suggestion.getTaskType().name(), context.getLanguages());
    }

    public static void setDistance(SuggestionRequest request, SuggestionContext context,
                                   Suggestion suggestion) {
        // Types other than ADDRESS and PLACE keep a distance of 0.0.
        float distance = 0.0f;
        switch (suggestion.getType()) {
            case ADDRESS:
                distance = AbstractSuggestionSearchCommand.getDistance(suggestion.getAddress().getLocation().getLatitude(), suggestion.getAddress().getLocation().getLongitude(), request.getUserLat(), request.getUserLon());
                break;
            case PLACE:
                // For China products with an admin area from the client,
                // measure the distance of the place from the admin area center.
                if (Region.is(Region.CN) && context.getAdminArea() != null) {
                    GeoCode geoCode = context.getAdminArea().getCenter();
                    distance = AbstractSuggestionSearchCommand.getDistance(suggestion.getPlace().getLat(), suggestion.getPlace().getLon(), geoCode.getLatitude(), geoCode.getLongitude());
                } else {
                    distance = AbstractSuggestionSearchCommand.getDistance(suggestion.getPlace().getLat(), suggestion.getPlace().getLon(), request.getUserLat(), request.getUserLon());
                }
                break;
            default:
                break;

        }
        suggestion.setDistance(distance);
    }

    /**
     * Same flow as rankSuggestions, but the weight is the plain sum of ranker results. Results 0.5
     * and 0.8 give 1.3 whatever the configured weights are. The model is still needed because its
     * pairs list the rankers to run.
     */
    public static void rankSuggestionsWithoutWeight(SuggestionRequest request,
                                                    SuggestionContext context, List<Suggestion> suggestions) {
        if (suggestions == null || suggestions.isEmpty()) {
            return;
        }

        RankModel rankModel = createRankModel();

        for (Suggestion suggestion : suggestions) {
            // process distance
            setDistance(request, context, suggestion);

            RankScore score = RankFacade.rankWithoutWeight(createDataProvider(request,
                    context, suggestion), rankModel);

            // set the weight and other infos
            suggestion.setWeight(score.getScore());
            Map<Ranker, Double> singleRankScoreMap = score.getSingleScores();
            for (Ranker ranker : singleRankScoreMap.keySet()) {
                suggestion.addSingleScore(ranker.getClass().getSimpleName(), singleRankScoreMap.get(ranker));
            }
        }
    }
}
