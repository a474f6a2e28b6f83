/*
 * Orders, deduplicates and builds the name candidates used for word suggestions. Sorting splits a
 * list into groups: preferred candidates first, then knowledge-sourced ones for POIs, then the
 * rest. Each group is then split by the geohash tier the context assigns, and within each tier
 * candidates are scored by how much of the matched word the prefix covers and sorted by score and
 * name. Every sort method rearranges the caller's list in place and writes a word score onto each
 * candidate, so scores only exist after a sort. Merging collapses candidates that share query,
 * normalized name, country and name type into the first one seen, gathering their geohashes.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.GeoUtil;
import com.fenvovel.onboard.search.wordsuggestion.config.WordSuggestionConfig;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.MatchType;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WordMatchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class NameCandidateUtils {
    private static final int MAX_NAME_LENGTH = 100;

    private NameCandidateUtils() {
    }

    /**
     * Scoring must run before sorting because PoiNameComparator reads only the stored word score
     * and the normalized name.
     */
    private static void sortPoiByName(List<NameCandidate> list) {
        for (NameCandidate candidate : list) {
            scoreName(candidate);
        }
        Collections.sort(list, new PoiNameComparator());
    }

    /**
     * The list is rebuilt tier by tier, so every candidate in an earlier tier precedes any
     * candidate in a later one.
     */
    public static void sortPoiListByGeohashAndName(List<NameCandidate> list, WordSuggestionContext context) {
        Map<TieredGeohash.GeohashTier, List<NameCandidate>> map = splitCandidateByGeohash(list, context);

        list.clear();

        // Only candidates whose tier appears in this list are added back, in the list's order; an
        // empty tier is skipped.
        for (TieredGeohash.GeohashTier tier : TieredGeohash.getTierGeohgshList()) {
            List<NameCandidate> sub = map.get(tier);
            if (CollectionUtils.isEmpty(sub)) {
                continue;
            }

            sortPoiByName(sub);
            list.addAll(sub);
        }
    }

    /**
     * Knowledge-sourced candidates are pulled out before preferred ones, so a candidate that is
     * both ends up in the knowledge group. The final order is preferred, then knowledge, then
     * everything else, and each group is sorted by tier and then by name.
     */
    public static void sortPoi(List<NameCandidate> list, WordSuggestionRequest request, WordSuggestionContext context) {

        List<NameCandidate> entities = getEntityFromKnowledgeList(list);
        List<NameCandidate> preference = getPreferredEntityList(list);
        // The copy is taken after both extractions, so it holds only what neither group claimed.
        List<NameCandidate> others = new ArrayList<NameCandidate>(list);

        list.clear();

        sortPoiListByGeohashAndName(preference, context);
        sortPoiListByGeohashAndName(entities, context);
        sortPoiListByGeohashAndName(others, context);

        list.addAll(preference);
        list.addAll(entities);
        list.addAll(others);
    }

    /**
     * Moves matching candidates out of the caller's list. They are collected first and removed in
     * a second loop, because removing from the list inside its own for-each loop would throw
     * ConcurrentModificationException.
     */
    private static List<NameCandidate> getEntityFromKnowledgeList(List<NameCandidate> list) {
        List<NameCandidate> entities = new ArrayList<NameCandidate>();

        for (NameCandidate candidate : list) {
            if (candidate.getNameSource().equals(NameSource.KNOWLEDGE)) {
                entities.add(candidate);
            }
        }

        for (NameCandidate candidate : entities) {
            list.remove(candidate);
        }

        return entities;
    }

    /**
     * Like the knowledge extraction, this removes the returned candidates from the caller's list.
     */
    private static List<NameCandidate> getPreferredEntityList(List<NameCandidate> list) {
        List<NameCandidate> entities = new ArrayList<NameCandidate>();

        for (NameCandidate candidate : list) {
            if (candidate.isPreferred()) {
                entities.add(candidate);
            }
        }

        for (NameCandidate candidate : entities) {
            list.remove(candidate);
        }

        return entities;
    }

    /**
     * Candidates keep their input order within each tier's sublist; the map itself has no order,
     * which is why callers walk the tier list instead.
     */
    private static Map<TieredGeohash.GeohashTier, List<NameCandidate>> splitCandidateByGeohash(List<NameCandidate> list,
            WordSuggestionContext context) {
        Map<TieredGeohash.GeohashTier, List<NameCandidate>> map = new HashMap<TieredGeohash.GeohashTier, List<NameCandidate>>();

        for (NameCandidate candidate : list) {
            TieredGeohash.GeohashTier tier = context.getGeohashTier(candidate);

            List<NameCandidate> sub = map.get(tier);
            if (sub == null) {
                sub = new ArrayList<NameCandidate>();
                map.put(tier, sub);
            }

            sub.add(candidate);
        }

        return map;
    }

    public static double prefixScore(String word, String wordPrefix) {
        if (!StringUtils.isEmpty(word) && !StringUtils.isEmpty(wordPrefix)
                && StringUtils.startsWith(word, wordPrefix)) {
            // This is the share of the word covered by the prefix, rounded up to two decimals. For
            // "berlin" with "ber", 3/6 gives 0.5; for "abc" with "ab", 0.6667 becomes 66.67,
            // rounds up to 67 and gives 0.67. An empty input or a non-prefix gives 0.
            return Math.ceil(wordPrefix.length() / (double) word.length() * 100.0) / 100.0;
        }
        return 0.0;
    }

    /**
     * NEXT_WORD matches get the full configured score. Other matches get their prefix share times
     * that score, again rounded up to two decimals; for example, a share of 0.5 with a configured
     * score of 1.0 gives 0.5. Both the POI sort and the street sort use the same configured score.
     */
    private static void scoreName(NameCandidate candidate) {
        if (candidate.getMatchType().equals(MatchType.NEXT_WORD)) {
            candidate.setWordScore(WordSuggestionConfig.getStreetNameScore());
        } else {
            candidate.setWordScore(
                    Math.ceil(prefixScore(candidate.getWord(), candidate.getWordPrefix())
                            * WordSuggestionConfig.getStreetNameScore() * 100.0) / 100.0);
        }
    }

    private static void sortStreetByName(List<NameCandidate> list) {
        for (NameCandidate candidate : list) {
            scoreName(candidate);
        }

        Collections.sort(list, new StreetNameComparator());
    }

    public static void sortStreetListByGeohashAndName(List<NameCandidate> list, WordSuggestionContext context) {
        Map<TieredGeohash.GeohashTier, List<NameCandidate>> map = splitCandidateByGeohash(list, context);

        list.clear();

        for (TieredGeohash.GeohashTier tier : TieredGeohash.getTierGeohgshList()) {
            List<NameCandidate> sub = map.get(tier);
            if (CollectionUtils.isEmpty(sub)) {
                continue;
            }

            sortStreetByName(sub);
            list.addAll(sub);
        }
    }

    /**
     * Streets have no knowledge group, so only preferred candidates are lifted ahead of the rest.
     */
    public static void sortStreet(List<NameCandidate> list, WordSuggestionRequest request,
            WordSuggestionContext context) {
        List<NameCandidate> preference = getPreferredEntityList(list);
        List<NameCandidate> others = new ArrayList<NameCandidate>(list);

        list.clear();

        sortStreetListByGeohashAndName(preference, context);
        sortStreetListByGeohashAndName(others, context);

        list.addAll(preference);
        list.addAll(others);
    }

    /**
     * The key joins query, normalized name, country and name type with no separator.
     */
    private static String generateKeyForGeohashMerge(NameCandidate candidate) {
        StringBuilder builder = new StringBuilder();
        builder.append(candidate.getQuery());
        builder.append(candidate.getNormalizedName());
        builder.append(candidate.getCountry());
        builder.append(candidate.getNameType().toString());

        return builder.toString();
    }

    /**
     * This puts the candidate's own geohash into its list, so a kept candidate that never meets a
     * duplicate still lists it.
     */
    private static void addGeohash(NameCandidate candidate) {
        if (candidate.getGeohashList().contains(candidate.getGeohash())) {
            return;
        }

        candidate.getGeohashList().add(candidate.getGeohash());
    }

    private static void mergeGeohash(NameCandidate output, NameCandidate input) {

        // The LinkedHashSet drops repeats while keeping insertion order. For example, output "u33"
        // with ["u33"] and input "u34" with [] yield ["u33", "u34"].
        Set<String> set = new LinkedHashSet<String>();

        set.add(output.getGeohash());
        set.addAll(output.getGeohashList());
        set.add(input.getGeohash());
        set.addAll(input.getGeohashList());

        output.getGeohashList().clear();
        output.getGeohashList().addAll(set);
    }

    /**
     * Keeps the first candidate of each name type in input order, so the result depends on how the
     * list was sorted beforehand.
     */
    public static List<NameCandidate> getOneCandidatePerEntityType(List<NameCandidate> list) {
        List<NameCandidate> res = new ArrayList<NameCandidate>();

        Set<Tag> set = new HashSet<Tag>();

        for (NameCandidate candidate : list) {
            if (set.contains(candidate.getNameType())) {
                continue;
            }

            set.add(candidate.getNameType());

            res.add(candidate);
        }

        return res;
    }

    /**
     * The first candidate seen for a key is kept as the same object and gains the geohashes of
     * later duplicates, which are dropped. The LinkedHashMap keeps results in order of first
     * appearance.
     */
    public static List<NameCandidate> mergeGeohash(List<NameCandidate> list) {
        Map<String, NameCandidate> map = new LinkedHashMap<String, NameCandidate>();

        for (NameCandidate candidate : list) {
            String key = generateKeyForGeohashMerge(candidate);

            NameCandidate mergedCandidate = map.get(key);
            if (mergedCandidate == null) {
                mergedCandidate = candidate;
                addGeohash(mergedCandidate);

                map.put(key, mergedCandidate);
            } else {
                mergeGeohash(mergedCandidate, candidate);
            }
        }

        List<NameCandidate> res = new ArrayList<NameCandidate>();
        for (String key : map.keySet()) {
            res.add(map.get(key));
        }

        return res;
    }

    public static NameCandidate buildNameCandidate(String name, Tag tag, String query, NameSource nameSource) {
        String normalizedName = Util.normalize4IndexBuilding(name);

        WordMatchResult result = Util.getMatchedWord(query, normalizedName);
        // Returns null when the query does not match the normalized name, so callers must check
        // the result.
        if (result.getType().equals(MatchType.MISMATCH)) {
            return null;
        }

        NameCandidate nameCandidate = new NameCandidate();
        nameCandidate.setName(name);
        nameCandidate.setNormalizedName(Util.normalize4IndexBuilding(normalizedName));
        // Name type and entity type both take the given tag, and the raw name is also kept as
        // source data.
        nameCandidate.setNameType(tag);
        nameCandidate.setEntityType(tag);
        nameCandidate.setQuery(query);
        nameCandidate.setWord(result.getWord());
        nameCandidate.setWordPrefix(result.getWordPrefix());

        nameCandidate.setMatchType(result.getType());

        nameCandidate.setSourceData(name);
        nameCandidate.setNameSource(nameSource);

        return nameCandidate;
    }

    /**
     * The source defaults to UNKNOWN, so these candidates never join the knowledge group in
     * sortPoi.
     */
    public static NameCandidate buildNameCandidate(String name, Tag tag, String query) {
        return buildNameCandidate(name, tag, query, NameSource.UNKNOWN);
    }

    public static void sortByFrequency(List<NameCandidate> list) {
        Collections.sort(list, new FrequencyComparator());
    }

    public static void sortByDistance(List<NameCandidate> list, GeoPoint fromLocation) {
        Collections.sort(list, new DistanceComparator(fromLocation));
    }

    private static class FrequencyComparator implements Comparator<NameCandidate> {

        @Override
        public int compare(NameCandidate o1, NameCandidate o2) {
            // Puts higher frequencies first.
            return o2.getFreq() - o1.getFreq();
        }
    }

    private static class StreetNameComparator implements Comparator<NameCandidate> {

        @Override
        public int compare(NameCandidate o1, NameCandidate o2) {
            // Higher word score comes first. On a tie, a shorter normalized name wins, and equal
            // lengths fall back to string order; for example, "elm" precedes "elmwood" and "abc"
            // precedes "abd".
            if (Double.compare(o2.getWordScore(), o1.getWordScore()) != 0) {
                return Double.compare(o2.getWordScore(), o1.getWordScore());
            }

            String name1 = o1.getNormalizedName();
            String name2 = o2.getNormalizedName();
            if (name1.length() == name2.length()) {
                return name1.compareTo(name2);
            }

            return name1.length() - name2.length();
        }
    }

    private static class DistanceComparator implements Comparator<NameCandidate> {
        GeoPoint anchorPoint;

        DistanceComparator(GeoPoint point) {
            this.anchorPoint = point;
        }

        @Override
        public int compare(NameCandidate o1, NameCandidate o2) {
            // Puts the candidate nearest the anchor first; both distances are recomputed on every
            // comparison.
            return Double.compare(GeoUtil.getDistance(o1.getLocation(), anchorPoint),
                    GeoUtil.getDistance(o2.getLocation(), anchorPoint));
        }

    }

    private static class PoiNameComparator implements Comparator<NameCandidate> {

        @Override
        public int compare(NameCandidate o1, NameCandidate o2) {
            // Uses the same ordering as StreetNameComparator: descending score, then shorter
            // normalized name, then string order for names of equal length.
            if (Double.compare(o2.getWordScore(), o1.getWordScore()) != 0) {
                return Double.compare(o2.getWordScore(), o1.getWordScore());
            }

            String name1 = o1.getNormalizedName();
            String name2 = o2.getNormalizedName();
            if (name1.length() == name2.length()) {
                return name1.compareTo(name2);
            }

            return name1.length() - name2.length();
        }
    }
}
