/*
 * Fetches word-suggestion term candidates, merges them and ranks the suggested words.
 * mergeTermCandidateByName collapses candidates that share a name. getWordMap groups candidates by
 * suggested word. getScoreList scores and sorts those groups with the scorer for a tag.
 * getTermsFromCells and getTermsFromCell fetch terms by running one word-suggestion search for
 * each pair of admin ancestor and cell, each against the schema for that ancestor and tag.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTerm;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTermCandidate;
import com.fenvovel.onboard.search.wordsuggestion.ranking.WSScore;
import com.fenvovel.onboard.search.wordsuggestion.ranking.WSTermScorer;
import com.fenvovel.onboard.search.wordsuggestion.ranking.WSTermScorerFactory;
import com.fenvovel.onboard.search.wordsuggestion.schema.WSSchema;
import com.fenvovel.onboard.search.wordsuggestion.term.WSTermGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to scan through term list, do the stat of each word and put them into a score
 * order.
 * 
 */
public class WSTermUtil {

    /**
     * Scores each word's candidate list with the tag's scorer, then sorts by WSScore's natural
     * ordering, so the output order does not depend on map iteration.
     */
    public static List<WSScore> getScoreList(Map<String, List<WSTermCandidate>> wordMap, Tag type) {
        List<WSScore> scoreList = new ArrayList<WSScore>();
        WSTermScorer termScorer = WSTermScorerFactory.getTermScorer(type);

        for (String word : wordMap.keySet()) {
            List<WSTermCandidate> terms = wordMap.get(word);
            double score = termScorer.scoreTermCandidateList(terms);
            WSScore wsScore = new WSScore(word, score);
            scoreList.add(wsScore);
        }
        Collections.sort(scoreList);

        return scoreList;
    }

    /**
     * Candidates keep their input order within each group, and a null word becomes a null key.
     */
    public static Map<String, List<WSTermCandidate>> getWordMap(List<WSTermCandidate> terms) {
        Map<String, List<WSTermCandidate>> wordMap = new HashMap<String, List<WSTermCandidate>>();

        // group candidates by word
        for (WSTermCandidate term : terms) {
            String name = term.getWord();
            List<WSTermCandidate> list = wordMap.get(name);
            if (null == list) {
                list = new ArrayList<WSTermCandidate>();
                wordMap.put(name, list);
            }
            list.add(term);
        }

        return wordMap;
    }

    /**
     * Collapses candidates that share a name into one. For example, three candidates named X with
     * frequencies 3, 4 and 5 and tag CITY become the one with the highest distance score, with a
     * frequency score of 12 / 1000 = 0.012. The result order follows HashMap iteration, not input
     * order.
     */
    public static List<WSTermCandidate> mergeTermCandidateByName(List<WSTermCandidate> terms) {
        Map<String, List<WSTermCandidate>> nameMap = new HashMap<String, List<WSTermCandidate>>();
        for (WSTermCandidate term : terms) {
            String name = term.getName();
            List<WSTermCandidate> list = nameMap.get(name);
            if (null == list) {
                list = new ArrayList<WSTermCandidate>();
                nameMap.put(name, list);
            }
            list.add(term);
        }

        List<WSTermCandidate> result = new ArrayList<WSTermCandidate>();
        for (String name : nameMap.keySet()) {
            List<WSTermCandidate> list = nameMap.get(name);
            WSTermCandidate term = getClosestCandidate(list);
            result.add(term);
        }

        return result;
    }

    /**
     * Each list comes from the grouping above and is never empty, so closest is set before it is
     * used.
     */
    private static WSTermCandidate getClosestCandidate(List<WSTermCandidate> list) {
        WSTermCandidate closest = null;
        int frequency = 0;

        for (WSTermCandidate newCandidate : list) {
            // The strict comparison keeps the earliest candidate when scores tie.
            if (null == closest
                    || newCandidate.getDistanceScore() > closest.getDistanceScore()) {
                closest = newCandidate;
            }
            frequency += newCandidate.getFrequency();
        }
        // The chosen candidate is changed in place, so the caller's original list also sees its
        // new frequency score; the threshold comes from the chosen candidate's tag.
        closest.setFrequencyScore(ScoreUtil.getFrequencyScore(frequency, closest.getTag()));

        return closest;
    }

    /**
     * Runs one search for each ancestor and cell pair, with ancestors in the outer loop, so
     * results are grouped by ancestor; two ancestors and three cells mean six searches.
     */
    public static List<WSTerm> getTermsFromCells(String word, WSTermGenerator generator,
            List<String> cells, List<String> adminAncestors, Tag tag) {
        List<WSTerm> terms = new ArrayList<WSTerm>();

        for (String ancestor : adminAncestors) {
            for (String cell : cells) {
                // Here ancestor is a String, so this calls the private single-ancestor overload.
                List<WSTerm> cellTerms =
                        getTermsFromCell(word, generator, cell, ancestor, tag);
                terms.addAll(cellTerms);
            }
        }

        return terms;
    }

    /**
     * Does the same as getTermsFromCells, but for one cell.
     */
    public static List<WSTerm> getTermsFromCell(String word, WSTermGenerator generator,
            String cell, List<String> adminAncestors, Tag tag) {
        List<WSTerm> terms = new ArrayList<WSTerm>();

        for (String ancestor : adminAncestors) {
            List<WSTerm> cellTerms =
                    getTermsFromCell(word, generator, cell, ancestor, tag);
            terms.addAll(cellTerms);
        }
        return terms;
    }

    private static List<WSTerm> getTermsFromCell(String word, WSTermGenerator generator,
            String cell, String adminAncestor, Tag tag) {
        // Chooses the schema from the ancestor and tag, then the shared searcher returns the terms
        // for the word in that cell.
        String schemaName = WSSchema.getSchema(adminAncestor, tag);

        return SearcherFactory.getWordSuggestionSearcher().getTermList(schemaName, word, cell, generator);
    }
}
