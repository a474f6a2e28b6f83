/*
 * Suggests street names from the local street dictionary, working outward through geohash tiers
 * around the request. For each search language held in the shared context, it walks the street
 * tiered geohash tier by tier. On each tier it runs a preferred-only prefix search and then a
 * nonpreferred-only one, and the hits go into the context's preferred and nonpreferred street
 * lists and its street word set. Retrieval stops at the request limit, at a street-count cap, or
 * on timeout. setResults then filters and sorts those lists and turns each street into a tagged
 * sentence.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.config.WordSuggestionConfig;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.ranking.RankingType;
import com.fenvovel.onboard.search.wordsuggestion.ranking.ScoreUtils;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcher;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcherRequest;
import com.fenvovel.onboard.search.wordsuggestion.util.TieredGeohash;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * @Description: Street prediction from the local street dictionary
 */
public class OneBoxStreetPrediction extends PredictionCommand {

    /**
     * Read once when the class loads. In onboard mode it caps the number of retrieved candidates
     * directly; otherwise the cap is doubled. For example, a value of 20 stops onboard retrieval
     * at 20 candidates and other modes at 40.
     */
    private static final int MAX_STREET_COUNT_TO_RETRIEVE = WordSuggestionConfig.getMaxRetrievedStreetCount();

    /**
     * Clears the inherited timeoutCheck flag; this command calls requestWrapper.isTimeout() itself
     * in continuePredicting before each tier.
     */
    public OneBoxStreetPrediction() {
        timeoutCheck = false;
    }

    /**
     * The base skip rules are checked first. Then the command is skipped when no street dictionary
     * index data is loaded, when the request wants words from auto only, or when the
     * single-pattern check says so.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                ContextWrapper<WordSuggestionContext> contextWrapper,
                                ResponseWrapper<WordSuggestionResponse> responseWrapper) {
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
            return true;
        }

        WordSuggestionRequest request = requestWrapper.getRequest();

        if (!contextWrapper.getContext().hasStreetDictIndexData()) {
            return true;
        }

        if (request.isWordFromAutoOnly()) {
            return true;
        }

        if (skipForSinglePatternPrediction(requestWrapper, contextWrapper, responseWrapper)) {
            return true;
        }

        return false;
    }

    /**
     * setResults runs even when predict added nothing, for example when the context has no street
     * tiered geohash.
     */
    @Override
    protected void doExecute(RequestWrapper<WordSuggestionRequest> requestWrapper,
                             ContextWrapper<WordSuggestionContext> contextWrapper,
                             ResponseWrapper<WordSuggestionResponse> responseWrapper) throws SearchFlowException {
        predict(requestWrapper, contextWrapper);
        setResults(requestWrapper, contextWrapper);
    }

    private void predict(RequestWrapper<WordSuggestionRequest> requestWrapper,
                         ContextWrapper<WordSuggestionContext> contextWrapper) {
        doNearbyPrediction(requestWrapper, contextWrapper);
    }

    private void doNearbyPrediction(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                    ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();
        TieredGeohash streetTieredGeohash = context.getStreetTieredGeohash();
        // With no tiered geohash there is nothing to search. The lists stay as they are, and
        // setResults still runs.
        if (streetTieredGeohash == null) {
            return;
        }

        // The language cursor lives in the shared context, so it is rewound here to start from the
        // first language.
        context.resetSearchLanguageIndex();

        // Each language gets a full tier walk, and the cursor is advanced after it so the loop
        // ends once every language has been visited.
        while (context.hasUnsearchedLanguage()) {
            predictByLanguage(requestWrapper, contextWrapper);
            context.advanceSearchLang();
        }
    }

    private void predictByLanguage(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                   ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();
        String nameLanguage = context.getCurrentSearchLang();
        // An empty language is skipped without searching. The caller still advances past it.
        if (StringUtils.isEmpty(nameLanguage)) {
            return;
        }

        TieredGeohash streetTieredGeohash = context.getStreetTieredGeohash();
        // The tier cursor is rewound so each language starts again from the first tier.
        streetTieredGeohash.resetTier();
        while (continuePredicting(requestWrapper, contextWrapper)) {
            // The trace label combines the pass kind, the language and the current tier. That
            // keeps the timings of the preferred and nonpreferred passes apart.
            String preferredTrace = buildTimeTraceMsg("preferred", nameLanguage, streetTieredGeohash.getCurrentGeohashTier());
            STimer.push(preferredTrace);
            getStreetCandidateList(requestWrapper, contextWrapper, true);
            STimer.pop();

            String nonpreferredTrace =
                    buildTimeTraceMsg("nonpreferred", nameLanguage, streetTieredGeohash.getCurrentGeohashTier());
            STimer.push(nonpreferredTrace);
            getStreetCandidateList(requestWrapper, contextWrapper, false);
            STimer.pop();

            // Moving to the next tier lets continuePredicting end the loop when no unsearched tier
            // is left.
            streetTieredGeohash.advanceTier();
        }
    }

    /**
     * Returns false on timeout or once the street word set has reached the request limit. For
     * example, a limit of 10 with 10 words stops the walk. Onboard mode also stops when the
     * candidate cap is reached. Otherwise the walk goes on only while an unsearched tier remains.
     */
    private boolean continuePredicting(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                       ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionRequest request = requestWrapper.getRequest();
        WordSuggestionContext context = contextWrapper.getContext();
        if (requestWrapper.isTimeout() || context.getStreetWordSet().size() >= request.getLimit()) {
            return false;
        }

        if (request.isOnboardMode()) {
            if (retrievedEnoughStreets(requestWrapper, contextWrapper)) {
                return false;
            }
        }

        if (context.getStreetTieredGeohash().hasUnsearchedTier()) {
            return true;
        }

        return false;
    }

    /**
     * The search is bound to the current tier's geohash list and the current search language, and
     * limited to local data. The flag selects the preferred or the nonpreferred names, never both
     * in one request.
     */
    protected NameSearcherRequest buildLocalPrefixRequest(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                                          ContextWrapper<WordSuggestionContext> contextWrapper,
                                                          boolean preferred) {
        WordSuggestionContext context = contextWrapper.getContext();
        NameSearcherRequest request = new NameSearcherRequest();

        setQuery(requestWrapper, contextWrapper, request);
        setAnchorPoint(requestWrapper, contextWrapper, request);
        request.setGeohashList(context.getStreetTieredGeohash().getCurrentGeohashTier());
        setLocale(requestWrapper, contextWrapper, request);
        request.addLanguage(context.getCurrentSearchLang());
        setLangContext(requestWrapper, contextWrapper, request);
        setLocationContext(requestWrapper, contextWrapper, request);

        request.setSearchInLocalOnly();
        if (preferred) {
            request.setSearchPreferredOnly();
        } else {
            request.setSearchNonPreferredOnly();
        }

        return request;
    }

    /**
     * Runs one search pass for the current tier and language. Each hit is filed under the list
     * that matches this pass, not the candidate's own flag, and its word is added to the street
     * word set.
     */
    private void getStreetCandidateList(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                        ContextWrapper<WordSuggestionContext> contextWrapper, boolean preferred) {
        // These checks at the start keep a pass from running once an earlier pass has already
        // filled the limit or the cap.
        if (hasEnoughStreetWords(requestWrapper, contextWrapper)
            || stopRetrieving(requestWrapper, contextWrapper)) {
            return;
        }

        if (skipNonpreferredPrediction(requestWrapper, contextWrapper, preferred)) {
            return;
        }

        NameSearcher searcher = NameSearcher.getSearcher(Tag.STREET, NameSource.DICTIONARY);
        if (null == searcher) {
            return;
        }

        NameSearcherRequest request = buildLocalPrefixRequest(requestWrapper, contextWrapper, preferred);
        WordSuggestionContext context = contextWrapper.getContext();

        // When prefixSearch returns false, this pass adds nothing.
        if (searcher.prefixSearch(request)) {
            List<NameCandidate> candidates = new ArrayList<NameCandidate>();
            while (searcher.hasNext()) {
                NameCandidate candidate = searcher.next();
                if (preferred) {
                    context.addPreferredStreetName(candidate);
                } else {
                    context.addNonpreferredStreetName(candidate);

                }
                context.addStreetWord(candidate.getWord());

                // Candidates are gathered only in debug mode, and only for logging.
                if (requestWrapper.isDebug()) {
                    candidates.add(candidate);
                }

                // Checked after each add, so retrieval stops exactly at the cap. For example, with
                // a cap of 20 and 19 stored, the 20th hit breaks the loop. Outside onboard mode
                // the word limit is not checked here, so one pass can push the word set past the
                // limit.
                if (stopRetrieving(requestWrapper,contextWrapper)) {
                    break;
                }
            }
            if (requestWrapper.isDebug()) {
                logSearchResult(request, candidates);
            }
        }
    }

    /**
     * Applies only to the nonpreferred pass. The preferred list builds up across tiers and
     * languages, so once any preferred street is found, every later nonpreferred pass depends on
     * noNeedToQueryNonpreferred.
     */
    private boolean skipNonpreferredPrediction(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                               ContextWrapper<WordSuggestionContext> contextWrapper, boolean preferred) {
        if (preferred) {
            return false;
        }
        if (hasPreferredCandidate(requestWrapper, contextWrapper)
            && noNeedToQueryNonpreferred(requestWrapper, contextWrapper)) {
            return true;
        }

        return false;
    }

    private boolean hasPreferredCandidate(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                          ContextWrapper<WordSuggestionContext> contextWrapper) {
        List<NameCandidate> candidateList = contextWrapper.getContext().getPreferredStreetNames();
        return !candidateList.isEmpty();
    }

    /**
     * Both lists are merged and run through the diacritic filter together. The survivors are then
     * sorted back by each candidate's own isPreferred flag, so placement may differ from the
     * search pass that found them.
     */
    private void filterName(RequestWrapper<WordSuggestionRequest> requestWrapper,
                            ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();

        List<NameCandidate> candidateList = new ArrayList<NameCandidate>();
        candidateList.addAll(context.getPreferredStreetNames());
        candidateList.addAll(context.getNonpreferredStreetNames());

        List<NameCandidate> filterdList = Util.filterNameByDiacriticChar(candidateList);
        context.clearPreferredStreetNames();
        context.clearNonpreferredStreetNames();
        for (NameCandidate candidate : filterdList) {
            if (candidate.isPreferred()) {
                context.addPreferredStreetName(candidate);
            } else {
                context.addNonpreferredStreetName(candidate);
            }
        }
    }


    /**
     * Filtering runs before sorting, so the sort and the local candidate lists only see filtered
     * names.
     */
    private void setResults(RequestWrapper<WordSuggestionRequest> requestWrapper,
                            ContextWrapper<WordSuggestionContext> contextWrapper) {
        STimer.push("set results");

        filterName(requestWrapper, contextWrapper);
        WordSuggestionContext context = contextWrapper.getContext();
        Map<String, NameCandidate> sortedMap = ScoreUtils.sortStreet(requestWrapper, contextWrapper);
        // Each entry becomes a sentence holding a single candidate, added in the map's key
        // iteration order. Preferred streets are ranked as PREFERRED_STREET and the rest as
        // STREET.
        for (String name : sortedMap.keySet()) {
            NameCandidate nameCandidate = sortedMap.get(name);
            Sentence sentence = new Sentence();
            if (nameCandidate.isPreferred()) {
                sentence.setRankingType(RankingType.PREFERRED_STREET);
            } else {
                sentence.setRankingType(RankingType.STREET);
            }
            sentence.addNameCandidate(nameCandidate);
            context.addTaggedSentence(sentence);
            context.addWord(nameCandidate.getWord());
        }

        if (requestWrapper.isDebug()) {
            logDebugInfo(requestWrapper, contextWrapper);
        }

        // The filtered lists are also published as local STREET candidates, preferred ones first.
        context.addLocalCandidates(Tag.STREET, context.getPreferredStreetNames());
        context.addLocalCandidates(Tag.STREET, context.getNonpreferredStreetNames());

        STimer.pop();
    }

    /**
     * Onboard mode stops on either the candidate cap or the word limit. Other modes stop on the
     * cap alone.
     */
    private boolean stopRetrieving(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                   ContextWrapper<WordSuggestionContext> contextWrapper) {
        if (requestWrapper.getRequest().isOnboardMode()) {
            return retrievedEnoughStreets(requestWrapper, contextWrapper)
                   || hasEnoughStreetWords(requestWrapper, contextWrapper);
        }
        return retrievedEnoughStreets(requestWrapper, contextWrapper);
    }

    /**
     * Counts both lists together. For example, 12 preferred plus 8 nonpreferred is 20, which meets
     * an onboard cap of 20.
     */
    private boolean retrievedEnoughStreets(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                           ContextWrapper<WordSuggestionContext> contextWrapper) {
        int candidateCount = contextWrapper.getContext().getPreferredStreetNames().size()
                             + contextWrapper.getContext().getNonpreferredStreetNames().size();
        if (requestWrapper.getRequest().isOnboardMode()) {
            return candidateCount >= MAX_STREET_COUNT_TO_RETRIEVE;
        } else {
            return candidateCount >= MAX_STREET_COUNT_TO_RETRIEVE * 2;
        }
    }

    private boolean hasEnoughStreetWords(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                         ContextWrapper<WordSuggestionContext> contextWrapper) {
        return contextWrapper.getContext().getStreetWordSet().size() >= requestWrapper.getRequest().getLimit();
    }

    /**
     * Logs the word set, then each preferred and nonpreferred street as its normalized name joined
     * to its geohash with "@".
     */
    private void logDebugInfo(RequestWrapper<WordSuggestionRequest> requestWrapper,
                              ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();

        STimer.verbose("word count", context.getStreetWordSet().size());
        int index = 0;
        for (String word : context.getStreetWordSet()) {
            STimer.verbose("word " + index++, word);
        }

        STimer.verbose("preferred streets count", context.getPreferredStreetNames().size());
        for (int i = 0; i < context.getPreferredStreetNames().size(); i++) {
            NameCandidate candidate = context.getPreferredStreetNames().get(i);
            STimer.verbose("preferred street " + i, candidate.getNormalizedName() + "@" + candidate.getGeohash());
        }

        STimer.verbose("nonpreferred streets count", context.getNonpreferredStreetNames().size());
        for (int i = 0; i < context.getNonpreferredStreetNames().size(); i++) {
            NameCandidate candidate = context.getNonpreferredStreetNames().get(i);
            STimer.verbose("nonpreferred street " + i, candidate.getNormalizedName() + "@" + candidate.getGeohash());
        }
    }
}
