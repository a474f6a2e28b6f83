/*
 * Final command, which turns the pattern candidates collected in the context into response
 * results. Candidates from every pattern key are grouped by word. Each word is scored from its
 * candidates with WSPatternScorer, the scores are sorted by WSScore's natural order, and results
 * are appended in that order until the request limit is reached. If the original query contains
 * accent, apostrophe or hyphen characters, each word's term candidates are first realigned to the
 * stored name spelling before the result is read.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands;

import com.fenvovel.onboard.commons.analyzers.filters.WSQueryPunctuationRemoveFilter;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordMatchType;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResult;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSMatchType;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSPatternCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSQuery;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTerm;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTermCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSWordCandidate;
import com.fenvovel.onboard.search.wordsuggestion.ranking.WSPatternScorer;
import com.fenvovel.onboard.search.wordsuggestion.ranking.WSScore;
import com.fenvovel.onboard.search.wordsuggestion.util.WSStringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WSResultBuilder
        extends
        SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse> {

    @Override
    protected void doExecute(
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper,
            ResponseWrapper<WordSuggestionResponse> responseWrapper)
            throws SearchFlowException {
        WordSuggestionRequest request = requestWrapper.getRequest();
        WordSuggestionContext context = contextWrapper.getContext();
        WordSuggestionResponse response = responseWrapper.getResponse();
        // Merges candidates that share a word but come from different pattern keys into one
        // WSWordCandidate.
        Map<String, WSWordCandidate> wordCandidateMap = getWordCandidateMap(context);
        WSPatternScorer wsPatternScorer = new WSPatternScorer();
        List<WSScore> scoreList = getScoreList(wordCandidateMap, wsPatternScorer);
        // Computed once per request from the original query and applied to every result.
        boolean needUpdateResult = needUpdateResult(context.getQuery());
        // The limit is checked after each add, so with a limit of 3 the loop stops right after the
        // third result.
        for (WSScore wsScore : scoreList) {
            response.addResult(
                    buildResult(wordCandidateMap.get(wsScore.getKey()),needUpdateResult));
            if (response.getResults().size() >= request.getLimit()) {
                break;
            }
        }

    }

    /**
     * Scores each word from its full candidate list. Collections.sort uses WSScore's compareTo and
     * is stable, so words with equal scores keep the HashMap's iteration order, which is
     * unspecified.
     */
    private List<WSScore> getScoreList(
            Map<String, WSWordCandidate> wordCandidateMap,
            WSPatternScorer wsPatternScorer) {
        List<WSScore> scores = new ArrayList<WSScore>();
        for (String word : wordCandidateMap.keySet()) {
            double score =
                    wsPatternScorer.scorePatternCandidate(wordCandidateMap.get(word)
                            .getCandidateList());
            scores.add(new WSScore(word, score));
        }
        Collections.sort(scores);
        return scores;
    }

    /**
     * A word first seen gets a new WSWordCandidate. Later candidates with the same word are
     * appended to it in the order of the context's keys and lists.
     */
    private Map<String, WSWordCandidate> getWordCandidateMap(
            WordSuggestionContext context) {
        Map<String, WSWordCandidate> wordCandidateMap =
                new HashMap<String, WSWordCandidate>();
        for (String key : context.getKeySetOfPatternCandidateMap()) {
            for (WSPatternCandidate wsPatternCandidate : context.getPatternCandidateList(key)) {
                String word = wsPatternCandidate.getWord();
                WSWordCandidate wordCandidate = wordCandidateMap.get(word);
                if (null == wordCandidate) {
                    wordCandidate = new WSWordCandidate(word);
                    wordCandidateMap.put(word, wordCandidate);
                }
                wordCandidate.addPatternCandidate(wsPatternCandidate);

            }
        }
        return wordCandidateMap;
    }

    /**
     * Every match type other than PREFIX and NEXT_WORD is reported as PREFIX.
     */
    private WordMatchType convertType(WSMatchType matchType) {
        switch (matchType) {
            case PREFIX:
                return WordMatchType.PREFIX;

            case NEXT_WORD:
                return WordMatchType.NEXT_WORD;

            default:
                break;

        }
        return WordMatchType.PREFIX;
    }

    /**
     * Consults only the first pattern candidate's matched term candidate. It returns null when
     * there are no candidates or no match, and buildResult uses the result only to decide whether
     * to update.
     */
    private String getStoredName(WSWordCandidate wordCandidate) {
        List<WSPatternCandidate> patternCandidates = wordCandidate.getCandidateList();
        if (patternCandidates.isEmpty()) {
            return null;
        }
        WSTermCandidate wsTermCandidate =
                patternCandidates.get(0).getMatchedTermCandidate();
        if (null == wsTermCandidate) {
            return null;
        }
        return SearcherFactory.getWordSuggestionSearcher()
                .getStoredName(wsTermCandidate);
    }

    /**
     * For each term candidate whose term has a non-empty stored name, maps the query onto the
     * stored name's spelling. It then takes the matched word, prefix and type from WSStringUtil
     * and overwrites them on the term candidate.
     */
    private void updateResult(WSWordCandidate wordCandidate) {
        for (WSPatternCandidate wsPatternCandidate : wordCandidate.getCandidateList()) {
            for (WSTermCandidate wsTermCandidate : wsPatternCandidate.getCandidates()) {
                WSTerm wsTerm = wsTermCandidate.getTerm();
                String storedName = wsTerm.getStoredName();
                if (!storedName.isEmpty()) {
                    String query = wsTermCandidate.getQuery();
                    storedName = wsTerm.getStoredName();
                    String reverseNormalizeQuery = reverseNormalizeQuery(query, storedName);
                    WSStringUtil.WSMatchResult matchResult = WSStringUtil.getMatchedWord(reverseNormalizeQuery, storedName);
                    wsTermCandidate.updateWord(matchResult.getWord());
                    wsTermCandidate.updateWordPrefix(matchResult.getWordPrefix());
                    wsTermCandidate.updateMatchType(matchResult.getType());
                }
            }
        }
    }

    /**
     * Returns true at the first accent, apostrophe or hyphen character in the original query; an
     * empty query gives false.
     */
    private boolean needUpdateResult(WSQuery wsQuery) {
        String orignalQuery = wsQuery.getOriginalQuery();
        for (char c : orignalQuery.toCharArray()) {
            if (WSQueryPunctuationRemoveFilter.isAccentChar(c)
                    || WSQueryPunctuationRemoveFilter.isApstrophe(c)
                    || WSQueryPunctuationRemoveFilter.isHyphen(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the query and the target together and builds the output from the target's characters.
     * Equal characters advance both strings. Punctuation in the target is copied without consuming
     * the query, and any other mismatch copies the target character in place of the query
     * character. The loop stops when either string runs out. For example, query "strasse" with
     * target "straße" matches "stra", the ß consumes "ss", and the final "e" matches, giving
     * "straße".
     */
    private String reverseNormalizeQuery(String query,String target){
        int i = 0;
        int j = 0;
        StringBuilder queryBuilder = new StringBuilder();
        while(i< query.length()&& j < target.length()){
            char qc = query.charAt(i);
            char tc = target.charAt(j);
            if(qc == tc){
                queryBuilder.append(qc);
                i++;
                j++;
                continue;
            }else {
                if(WSQueryPunctuationRemoveFilter.isPunctuation(tc)){
                    queryBuilder.append(tc);
                    j++;
                    continue;
                }else if(tc == '\u00df'){
                    // one sharp s in the target stands for two characters in the normalized query
                    queryBuilder.append(tc);
                    i+=2;
                    j++;
                    continue;
                }else {
                    queryBuilder.append(tc);
                    i++;
                    j++;
                }
            }
        }
        return queryBuilder.toString();
    }

    /**
     * The stored-name update runs only when the query held such characters and the first candidate
     * resolves a stored name. The word, prefix, match type, tags and tag queries are read only
     * after that step.
     */
    private WordSuggestionResult buildResult(WSWordCandidate wordCandidate,boolean needUpdateResult) {
        WordSuggestionResult result = new WordSuggestionResult();
        if (needUpdateResult) {
            if (null != getStoredName(wordCandidate)) {
                updateResult(wordCandidate);
            }
        }
        result.setWord(wordCandidate.getWord());
        result.setWordPrefix(wordCandidate.getWordPrefix());
        result.setMatchType(convertType(wordCandidate.getMatchType()));
        result.setTags(wordCandidate.getTagList());
        result.setTagQueries(wordCandidate.getTagQueries());
        return result;
    }
}
