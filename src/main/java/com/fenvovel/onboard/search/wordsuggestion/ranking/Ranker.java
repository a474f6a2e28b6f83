/*
 * Assigns ranking scores to sentences from per-group score tables read once from
 * WordSuggestionConfig when the class loads. The config string is split on ';' into buckets of the
 * form "group: type=score, ..., dropping_rate=n". Each bucket becomes a ScoreBucket template in a
 * static map keyed by RankingGroup. Every Ranker copies those templates, so the score drops that
 * rank causes stay within one instance and a fresh Ranker starts again from the configured scores.
 */
package com.fenvovel.onboard.search.wordsuggestion.ranking;

import com.fenvovel.onboard.search.wordsuggestion.config.WordSuggestionConfig;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class Ranker {

    /**
     * Used when a bucket has no dropping_rate entry.
     */
    private static final int DEFAULT_DROPPING_RATE = 5;
    private List<ScoreBucket> bucketList = new ArrayList<ScoreBucket>();
    /**
     * Templates shared by all instances and filled only by the static initializer; a later bucket
     * with the same group replaces an earlier one.
     */
    private static Map<RankingGroup, ScoreBucket> initScoreMap = new HashMap<RankingGroup, ScoreBucket>();

    private static class SortItem {
        public RankingType type;
        public int score;

        public SortItem(RankingType type, int score) {
            this.type = type;
            this.score = score;
        }
    }

    private static class ItemComparator implements Comparator<SortItem> {
        @Override
        public int compare(SortItem item1, SortItem item2) {
            // Higher score first; Collections.sort is stable, so equal scores keep the config
            // order held by the LinkedHashMap.
            return item2.score - item1.score;
        }
    }

    static {
        // An empty ranking string leaves the template map empty, so rank never changes any
        // sentence.
        String ranking = WordSuggestionConfig.getRanking();
        if (!ranking.isEmpty()) {
            loadConfig(ranking);
        }
    }

    private static void add(RankingGroup group, Map<RankingType, Integer> scoreMap, int droppingRate) {
        ScoreBucket scoreBucket = getScoreBucket(scoreMap, droppingRate);
        initScoreMap.put(group, scoreBucket);
    }

    /**
     * Sorts types by score in descending order.
     */
    private static List<SortItem> sortByScore(Map<RankingType, Integer> scoreMap) {
        List<SortItem> sortItems = new ArrayList<SortItem>();
        for (Map.Entry<RankingType, Integer> entry : scoreMap.entrySet()) {
            RankingType type = entry.getKey();
            int score = entry.getValue();
            sortItems.add(new SortItem(type, score));
        }
        Collections.sort(sortItems, new ItemComparator());
        return sortItems;
    }

    private static ScoreBucket getScoreBucket(Map<RankingType, Integer> scoreMap, int droppingRate) {
        ScoreBucket scoreBucket = new ScoreBucket();
        scoreBucket.setDefaultDroppingRate(droppingRate);
        // Types go in highest score first, and the order matters because ScoreBucket.getScore
        // lowers the scores of the matched type and every type after it.
        for (final SortItem item : sortByScore(scoreMap)) {
            scoreBucket.addInitialScore(item.type, item.score);
        }
        return scoreBucket;
    }

    private static void loadConfig(String ranking) {
        if (StringUtils.isEmpty(ranking)) {
            return;
        }
        final String DELIM = ";";
        String[] eachBucketInfo = StringUtils.split(ranking.trim(), DELIM);
        for (String bucketInfo : eachBucketInfo) {
            bucketInfo = bucketInfo.trim();
            RankingGroup group = getGroup(bucketInfo);
            Map<RankingType, Integer> scoreMap = getRankingScoreMap(bucketInfo);
            int droppingRate = getDroppingRate(bucketInfo);
            // A bucket without exactly one ':' separator gives a null group and map and is
            // skipped; an unknown group name is skipped too.
            if (group == null || scoreMap == null) {
                continue;
            }
            add(group, scoreMap, droppingRate);
        }
    }

    private static RankingGroup getGroup(String bucketInfo) {
        String[] groupAndPairs = StringUtils.split(bucketInfo, ":");
        if (groupAndPairs.length != 2) {
            return null;
        }
        return RankingGroup.fromString(groupAndPairs[0].trim());
    }

    private static Map<RankingType, Integer> getRankingScoreMap(String bucketInfo) {
        String[] groupAndPairs = StringUtils.split(bucketInfo, ":");
        if (groupAndPairs.length != 2) {
            return null;
        }
        groupAndPairs[1] = groupAndPairs[1].trim();
        final String PAIR_DELIM = ",";
        String[] pairs = StringUtils.split(groupAndPairs[1].trim(), PAIR_DELIM);
        // Pairs with an unknown type, no '=' or a non-numeric score are dropped, and dropping_rate
        // falls out here because it is not a RankingType. Example: "admin: capital=100, admin=80,
        // dropping_rate=10" gives {CAPITAL=100, ADMIN=80}.
        Map<RankingType, Integer> map = new LinkedHashMap<RankingType, Integer>();
        for (String pair : pairs) {
            pair = pair.trim();
            RankingType type = getType(pair);
            int score = getScore(pair);
            if (type != null && score != -1) {
                map.put(type, score);
            }
        }
        return map;
    }

    private static int getDroppingRate(String bucketInfo) {
        String[] groupAndPairs = StringUtils.split(bucketInfo, ":");
        if (groupAndPairs.length != 2) {
            return DEFAULT_DROPPING_RATE;
        }

        final String PAIR_DELIM = ",";
        String[] pairs = StringUtils.split(groupAndPairs[1].trim(), PAIR_DELIM);
        for (String pair : pairs) {
            pair = pair.trim();
            String[] typeAndScore = StringUtils.split(pair, "=");
            if (typeAndScore.length != 2) {
                continue;
            }
            String key = StringUtils.trim(typeAndScore[0]);
            // Returns the first dropping_rate entry whose value parses to something other than -1.
            if (!key.equals("dropping_rate")) {
                continue;
            }
            String valueStr = StringUtils.trim(typeAndScore[1]);
            int drop_rate = -1;
            try {
                drop_rate = Integer.parseInt(valueStr);
            } catch (final NumberFormatException e) {
                return -1;
            }
            if (drop_rate != -1) {
                return drop_rate;
            }
        }
        return DEFAULT_DROPPING_RATE;
    }

    private static RankingType getType(String pair) {
        String rankingTypeStr = StringUtils.split(pair, "=")[0].trim();
        return RankingType.fromString(rankingTypeStr);
    }

    private static int getScore(String pair) {
        String[] typeAndScore = StringUtils.split(pair, "=");
        // -1 marks an unusable score, which getRankingScoreMap skips; ScoreBucket later ignores
        // any other negative value.
        if (typeAndScore.length < 2) {
            return -1;
        }
        int score = -1;
        try {
            score = Integer.parseInt(typeAndScore[1].trim());
        }
        catch (final NumberFormatException e) {
            score = -1;
        }
        return score;
    }

    /**
     * Copies each template so that decrements made by rank never reach initScoreMap; the bucket
     * order follows HashMap iteration, not config order.
     */
    public Ranker() {
        for (ScoreBucket bucket : initScoreMap.values()) {
            bucketList.add(new ScoreBucket(bucket));
        }
    }

    public static Ranker getRanker() {
        return new Ranker();
    }

    public void rank(Sentence sentence) {
        for (ScoreBucket bucket : bucketList) {
            // The first bucket whose table holds the sentence's type sets the score. getScore then
            // lowers that bucket's scores, so a second sentence of the same type gets a smaller
            // score from this Ranker. If no bucket holds the type, the sentence keeps the score it
            // had.
            if (bucket.contains(sentence.getRankingType())) {
                int rankingScore = bucket.getScore(sentence.getRankingType());
                sentence.setRankingScore(rankingScore);
                break;
            }
        }
    }
}
