/*
 * Suggests place names for a typed prefix as one command in a search flow, and keeps all of its
 * state in the shared WordSuggestionContext. doExecute runs predict and then setResults. predict
 * walks each search language and, for each, the tiers of the context's TieredGeohash, asking
 * knowledge and dictionary searchers for top brands, preferred names, category names and
 * nonpreferred names. It then falls back to top-only dictionary lookups per language. setResults
 * sets blacklisted names aside and filters by diacritics, then emits one-candidate tagged
 * sentences plus local and top candidate lists.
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
import com.fenvovel.onboard.search.wordsuggestion.util.BlackListParser;
import com.fenvovel.onboard.search.wordsuggestion.util.TieredGeohash;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class OneBoxPlacePrediction extends PredictionCommand {

    /**
     * Read once at class load. retrievedEnoughPois compares the number of dictionary names
     * (preferred, nonpreferred and top) against this cap in onboard mode and against twice it
     * otherwise. Names from knowledge searchers do not count towards it.
     */
    private static final int MAX_PLACE_COUNT_TO_RETRIEVE = WordSuggestionConfig.getMaxRetrievedPoiCount();

    public OneBoxPlacePrediction() {
        // Turns off the base class's timeoutCheck flag; continuePredicting still calls
        // requestWrapper.isTimeout itself before each geohash tier.
        super.timeoutCheck = false;
    }

    @Override protected boolean isSkipped(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                          ContextWrapper<WordSuggestionContext> contextWrapper,
                                          ResponseWrapper<WordSuggestionResponse> responseWrapper) {
        // Without poi dictionary index data the command is skipped before any other check runs.
        if (!(contextWrapper.getContext().hasPoiDictIndexData())) {
            return true;
        }
        boolean isHandledForgo = false;
        WordSuggestionRequest request = requestWrapper.getRequest();
        if (request.isWordFromAutoOnly()) {
            isHandledForgo = true;
        }
        // The || short-circuits, so skipForSinglePatternPrediction and super.isSkipped are called
        // only when no earlier condition has already chosen to skip.
        isHandledForgo = isHandledForgo || skipForSinglePatternPrediction(requestWrapper, contextWrapper, responseWrapper) ||
                super.isSkipped(requestWrapper, contextWrapper, responseWrapper);

        return isHandledForgo;
    }

    @Override protected void doExecute(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                       ContextWrapper<WordSuggestionContext> contextWrapper,
                                       ResponseWrapper<WordSuggestionResponse> responseWrapper) throws SearchFlowException {
        // Order matters: predict fills the context's name lists and poi word set, and setResults
        // only reads and reshapes what predict left there.
        predict(requestWrapper, contextWrapper);
        setResults(requestWrapper, contextWrapper);
    }

    private void predict(RequestWrapper<WordSuggestionRequest> requestWrapper,
                         ContextWrapper<WordSuggestionContext> contextWrapper) {
        // Each STimer.push is paired with a pop around one phase, so trace timings nest as nearby
        // poi, then top poi.
        STimer.push("nearby poi");
        doNearbyPrediction(requestWrapper, contextWrapper);
        STimer.pop();

        STimer.push("top poi");
        predictTopBrand(requestWrapper, contextWrapper);
        STimer.pop();
    }

    private void doNearbyPrediction(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                    ContextWrapper<WordSuggestionContext> contextWrapper) {

        WordSuggestionContext context = contextWrapper.getContext();
        // The nearby search needs the tiered geohash; when it is absent only the top-only fallback
        // in predictTopBrand runs.
        if (context.getPoiTieredGeohash() == null) {
            return;
        }

        // The search-language cursor lives in the shared context, so it is reset first;
        // predictByLanguage reads the current language and advanceSearchLang moves the cursor
        // until none are left.
        context.resetSearchLanguageIndex();
        while (context.hasUnsearchedLanguage()) {
            predictByLanguage(requestWrapper, contextWrapper);
            context.advanceSearchLang();
        }
    }

    private void predictTopBrand(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                 ContextWrapper<WordSuggestionContext> contextWrapper) {
        // If the nearby phase already filled the poi word set up to the request limit, the
        // fallback runs no searches.
        if (hasEnoughPoiWords(requestWrapper, contextWrapper)) {
            return;
        }
        List<String> langs = new ArrayList<>();
        langs.addAll(contextWrapper.getContext().getLangList());
        // An empty language is appended as the last entry and passed to addLanguage as is. For a
        // language list [a, b] the searches run for a, then b, then the empty string, unless a
        // stop check fires first.
        langs.add("");
        for (String lang : langs) {
            // Rechecked before every language, including the first, because each
            // getTopBrandsFromDictionary call grows both the word set and the top-name list.
            if (hasEnoughPoiWords(requestWrapper, contextWrapper) || retrievedEnoughPois(requestWrapper, contextWrapper)) {
                break;
            }
            getTopBrandsFromDictionary(requestWrapper, contextWrapper, lang);
        }
    }

    private void predictByLanguage(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                   ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();
        String lang = context.getCurrentSearchLang();
        // An empty current language is skipped here, unlike predictTopBrand, which does query with
        // the empty string.
        if (StringUtils.isEmpty(lang)) {
            return;
        }

        TieredGeohash tieredGeohash = context.getPoiTieredGeohash();
        // The tiered geohash is shared by all languages, so the tier cursor must be rewound.
        // Otherwise a second language would find no unsearched tier and run no search.
        tieredGeohash.resetTier();
        // Each tier runs four searches in a fixed order. Each search checks stopRetrieving against
        // what earlier searches added, so earlier sources get first claim on the limits.
        while (continuePredicting(requestWrapper, contextWrapper)) {

            STimer.push(buildTimeTraceMsg("top brand", lang, tieredGeohash.getCurrentGeohashTier()));
            getTopBrandFromKnowledge(requestWrapper, contextWrapper);
            STimer.pop();

            STimer.push(buildTimeTraceMsg("preferred name", lang, tieredGeohash.getCurrentGeohashTier()));
            getPoiCandidateFromDict(requestWrapper, contextWrapper, true);
            STimer.pop();

            STimer.push(buildTimeTraceMsg("category", lang, tieredGeohash.getCurrentGeohashTier()));
            getCategoryNamesFromKnowledge(requestWrapper, contextWrapper);
            STimer.pop();

            STimer.push(buildTimeTraceMsg("nonpreferred name", lang, tieredGeohash.getCurrentGeohashTier()));
            getPoiCandidateFromDict(requestWrapper, contextWrapper, false);
            STimer.pop();

            // Moves to the next tier, so the next pass searches the next tier's geohash list; the
            // loop ends once hasUnsearchedTier is false.
            tieredGeohash.advanceTier();
        }
    }

    private boolean continuePredicting(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                       ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();
        WordSuggestionRequest request = requestWrapper.getRequest();
        // The poi word limit applies in every mode. For example, with limit 10 and 10 words
        // collected, prediction stops even if tiers remain.
        if (requestWrapper.isTimeout() ||
                context.getPoiWordSet().size() >= request.getLimit()) {
            return false;
        }

        // Only onboard mode also stops on the dictionary-name cap. Outside it, that cap is
        // enforced only inside the individual search steps through stopRetrieving.
        if (request.isOnboardMode()) {
            if (retrievedEnoughPois(requestWrapper, contextWrapper)) {
                return false;
            }
        }

        if (context.getPoiTieredGeohash().hasUnsearchedTier()) {
            return true;
        }

        return false;
    }

    protected NameSearcherRequest buildKnowledgePrefixRequest(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                                              ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();
        NameSearcherRequest searcherRequest = new NameSearcherRequest();
        // Scopes the search to the current geohash tier and the current search language, local
        // entries only. It differs from buildLocalPrefixRequest only in having no preferred or
        // nonpreferred filter.
        setQuery(requestWrapper, contextWrapper, searcherRequest);
        setAnchorPoint(requestWrapper, contextWrapper, searcherRequest);
        searcherRequest.setGeohashList(context.getPoiTieredGeohash().getCurrentGeohashTier());
        setLocale(requestWrapper, contextWrapper, searcherRequest);
        searcherRequest.addLanguage(context.getCurrentSearchLang());
        setLangContext(requestWrapper, contextWrapper, searcherRequest);
        setLocationContext(requestWrapper, contextWrapper, searcherRequest);
        searcherRequest.setSearchInLocalOnly();
        return searcherRequest;
    }

    private void getCategoryNamesFromKnowledge(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                               ContextWrapper<WordSuggestionContext> contextWrapper) {
        // Checked once on entry only. Unlike the top-brand and dictionary loops, the loop below
        // adds every category hit without rechecking the limits.
        if (stopRetrieving(requestWrapper, contextWrapper)) {
            return;
        }

        NameSearcher searcher = NameSearcher.getSearcher(Tag.CATEGORYNAME, NameSource.KNOWLEDGE);
        if (null == searcher) {
            return;
        }

        WordSuggestionContext context = contextWrapper.getContext();
        NameSearcherRequest searchRequest = buildKnowledgePrefixRequest(requestWrapper, contextWrapper);
        // A false return from prefixSearch means no results are read. Otherwise the results are
        // drained from the same searcher through hasNext and next.
        boolean continuePredict = searcher.prefixSearch(searchRequest);
        if (!continuePredict) {
            return;
        }

        List<NameCandidate> nameCandidates = new ArrayList<>();
        while (searcher.hasNext()) {
            NameCandidate candidate = searcher.next();
            context.addCategoryNameFromKnowledge(candidate);
            context.addPoiWord(candidate.getWord());
            // Candidates are copied to a separate list only in debug mode, purely for
            // logSearchResult.
            if (requestWrapper.isDebug()) {
                nameCandidates.add(candidate);
            }
        }
        if (requestWrapper.isDebug()) {
            logSearchResult(searchRequest, nameCandidates);
        }
    }

    /**
     * Top brands found here go into their own list and the poi word set. Because they are not
     * counted by retrievedEnoughPois, only the word limit in onboard mode can end this loop early.
     */
    private void getTopBrandFromKnowledge(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                          ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();
        if (stopRetrieving(requestWrapper, contextWrapper)) {
            return;
        }

        NameSearcher searcher = NameSearcher.getSearcher(Tag.TOP_BRAND, NameSource.KNOWLEDGE);
        if (null == searcher) {
            return;
        }

        NameSearcherRequest searchRequest = buildKnowledgePrefixRequest(requestWrapper, contextWrapper);

        boolean continuePredict = searcher.prefixSearch(searchRequest);
        if (!continuePredict) {
            return;
        }

        List<NameCandidate> nameCandidates = new ArrayList<>();
        while (searcher.hasNext()) {
            NameCandidate candidate = searcher.next();
            context.addTopBrandFromKnowledge(candidate);
            context.addPoiWord(candidate.getWord());
            if (requestWrapper.isDebug()) {
                nameCandidates.add(candidate);
            }
            // Checked after each add so that no more candidates are consumed once a limit is
            // reached.
            if (stopRetrieving(requestWrapper, contextWrapper)) {
                break;
            }
        }
        if (requestWrapper.isDebug()) {
            logSearchResult(searchRequest, nameCandidates);
        }

    }

    protected NameSearcherRequest buildLocalPrefixRequest(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                                          ContextWrapper<WordSuggestionContext> contextWrapper,
                                                          boolean isPreferred) {
        WordSuggestionContext context = contextWrapper.getContext();

        NameSearcherRequest searchRequest = new NameSearcherRequest();
        setQuery(requestWrapper, contextWrapper, searchRequest);
        setAnchorPoint(requestWrapper, contextWrapper, searchRequest);
        searchRequest.setGeohashList(context.getPoiTieredGeohash().getCurrentGeohashTier());
        setLocale(requestWrapper, contextWrapper, searchRequest);
        searchRequest.addLanguage(context.getCurrentSearchLang());
        setLangContext(requestWrapper, contextWrapper, searchRequest);
        setLocationContext(requestWrapper, contextWrapper, searchRequest);

        searchRequest.setSearchInLocalOnly();
        // The two passes per tier ask for disjoint name sets: preferred only on the first pass,
        // nonpreferred only on the second.
        if (isPreferred) {
            searchRequest.setSearchPreferredOnly();
        } else {
            searchRequest.setSearchNonPreferredOnly();
        }
        return searchRequest;
    }

    private void getPoiCandidateFromDict(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                         ContextWrapper<WordSuggestionContext> contextWrapper,
                                         boolean isPreferred) {

        if (stopRetrieving(requestWrapper, contextWrapper)) {
            return;
        }

        // The nonpreferred pass can also be skipped by the base class's noNeedToQueryNonpreferred
        // check.
        if (!isPreferred && noNeedToQueryNonpreferred(requestWrapper, contextWrapper)) {
            return;
        }

        NameSearcher searcher = NameSearcher.getSearcher(Tag.BRAND, NameSource.DICTIONARY);
        if (null == searcher) {
            return;
        }

        WordSuggestionContext context = contextWrapper.getContext();
        NameSearcherRequest searchRequest = buildLocalPrefixRequest(requestWrapper, contextWrapper, isPreferred);
        boolean continuePredict = searcher.prefixSearch(searchRequest);
        if (!continuePredict) {
            return;
        }

        List<NameCandidate> nameCandidates = new ArrayList<>();

        while (searcher.hasNext()) {
            NameCandidate nameCandidate = searcher.next();
            // The target list is chosen by which pass is running, not by the candidate's own
            // isPreferred flag; filterName later re-sorts by that flag.
            if (isPreferred) {
                context.addPreferredPoiName(nameCandidate);
            } else {
                context.addNonpreferredPoiName(nameCandidate);
            }
            context.addPoiWord(nameCandidate.getWord());
            if (requestWrapper.isDebug()) {
                nameCandidates.add(nameCandidate);
            }
            // These lists count towards retrievedEnoughPois, so a single add can trip the cap. For
            // example, in onboard mode with a cap of 20 and 19 dictionary names held, the next add
            // makes 20 and the loop breaks.
            if (stopRetrieving(requestWrapper, contextWrapper)) {
                break;
            }
        }
        if (requestWrapper.isDebug()) {
            logSearchResult(searchRequest, nameCandidates);
        }

    }

    private void filterName(RequestWrapper<WordSuggestionRequest> requestWrapper,
                            ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();
        // Both lists are merged into a new list, so clearing the context lists below does not lose
        // the names being filtered.
        List<NameCandidate> poiNames = new ArrayList<>();
        poiNames.addAll(context.getPreferredPoiNames());
        poiNames.addAll(context.getNonpreferredPoiNames());
        List<NameCandidate> poiNamesFiltered = Util.filterNameByDiacriticChar(poiNames);
        context.clearPreferredPoiNames();
        context.clearNonpreferredPoiNames();
        for (NameCandidate candidate : poiNamesFiltered) {
            // Membership after filtering follows the candidate's isPreferred flag, whichever list
            // it was in before.
            if (candidate.isPreferred()) {
                context.addPreferredPoiName(candidate);
            } else {
                context.addNonpreferredPoiName(candidate);
            }
        }

        // Top dictionary names get the same diacritic filter, reusing the already re-added list as
        // scratch space.
        if (CollectionUtils.isNotEmpty(context.getTopPoiNamesFromDict())) {
            poiNamesFiltered.clear();
            poiNamesFiltered.addAll(context.getTopPoiNamesFromDict());
            List<NameCandidate> topPoiNamesFiltered = Util.filterNameByDiacriticChar(poiNamesFiltered);
            context.clearTopPoiNamesFromDict();
            for (NameCandidate candidate : topPoiNamesFiltered) {
                context.addTopPoiNameFromDict(candidate);
            }
        }
    }

    private void checkBlackList(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();
        // All four lists share one context blacklist list, so names diverted from earlier lists
        // are also removed from later lists when equal. Top dictionary names are not checked.
        checkBlackList(context.getTopBrandsFromKnowledge(), context.getPoiBlackList());
        checkBlackList(context.getPreferredPoiNames(), context.getPoiBlackList());
        checkBlackList(context.getNonpreferredPoiNames(), context.getPoiBlackList());
        checkBlackList(context.getCategoryNamesFromKnowledge(), context.getPoiBlackList());
    }

    /**
     * The first pass collects matches and the second removes them, so retrieved is never changed
     * while it is being iterated. remove drops one equal element per call, and each match was
     * added once in the first pass. So if retrieved holds the same blacklisted candidate twice,
     * both copies go into the blacklist and both are removed.
     */
    private void checkBlackList(List<NameCandidate> retrieved, List<NameCandidate> poiNameCandidateInBlackList) {
        for (NameCandidate candidate : retrieved) {
            if (isInBlackList(candidate)) {
                poiNameCandidateInBlackList.add(candidate);
            }
        }

        for (NameCandidate candidate : poiNameCandidateInBlackList) {
            if (retrieved.contains(candidate)) {
                retrieved.remove(candidate);
            }
        }

    }

    /**
     * Entries come in the iteration order of the map returned by sortPoi, keyed by word. Name
     * type must be non-null; any type other than top brand, preferred brand or category name ranks
     * as BRAND.
     */
    private void addLocalPoiNames(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                  ContextWrapper<WordSuggestionContext> contextWrapper) {
        // Each sorted entry becomes its own one-candidate sentence, and its word is recorded with
        // addWord. addTopPoiNames and addPoiNamesInBlackList later consult these words to skip
        // duplicates.
        WordSuggestionContext context = contextWrapper.getContext();
        for (Map.Entry<String, NameCandidate> entry : ScoreUtils.sortPoi(requestWrapper,
                contextWrapper).entrySet()) {
            NameCandidate candidate = entry.getValue();
            Sentence taggedSentence = new Sentence();

            if (candidate.getNameType().equals(Tag.TOP_BRAND)) {
                taggedSentence.setRankingType(RankingType.TOP_BRAND);
            } else if (candidate.getNameType().equals(Tag.PREFERRED_BRAND)) {
                taggedSentence.setRankingType(RankingType.PREFERRED_BRAND);
            } else if (candidate.getNameType().equals(Tag.CATEGORYNAME)) {
                taggedSentence.setRankingType(RankingType.CATEGORY_NAME);
            } else {
                taggedSentence.setRankingType(RankingType.BRAND);
            }

            taggedSentence.addNameCandidate(candidate);
            context.addTaggedSentence(taggedSentence);
            context.addWord(candidate.getWord());
        }
    }

    private void addTopPoiNames(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();
        for (NameCandidate candidate : context.getTopPoiNamesFromDict()) {
            // Skips words already emitted by the local names, and also repeats within this list.
            // If two top names share a word, only the first becomes a TOP_BRAND sentence.
            if (!context.containsWord(candidate.getWord())) {
                Sentence taggedSentence = new Sentence();
                taggedSentence.addNameCandidate(candidate);
                taggedSentence.setRankingType(RankingType.TOP_BRAND);
                context.addTaggedSentence(taggedSentence);
                context.addWord(candidate.getWord());
            }
        }
    }

    private void addPoiNamesInBlackList(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                        ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();
        // Blacklisted names are not dropped from the output: they are appended last with BRAND
        // ranking, and only when their word was not already emitted.
        for (NameCandidate candidate : context.getPoiBlackList()) {
            if (!context.containsWord(candidate.getWord())) {
                Sentence taggedSentence = new Sentence();
                taggedSentence.addNameCandidate(candidate);
                taggedSentence.setRankingType(RankingType.BRAND);
                context.addTaggedSentence(taggedSentence);
                context.addWord(candidate.getWord());
            }
        }

    }

    private void setResults(RequestWrapper<WordSuggestionRequest> requestWrapper,
                            ContextWrapper<WordSuggestionContext> contextWrapper) {
        STimer.push("set results");

        // checkBlackList runs before filterName, so blacklisted names are diverted before
        // diacritic filtering and the blacklist itself is never filtered. The three add steps that
        // follow fix sentence order and which source wins a duplicate word.
        checkBlackList(requestWrapper, contextWrapper);
        filterName(requestWrapper, contextWrapper);
        addLocalPoiNames(requestWrapper, contextWrapper);
        addTopPoiNames(requestWrapper, contextWrapper);
        addPoiNamesInBlackList(requestWrapper, contextWrapper);
        setCandidates(requestWrapper, contextWrapper);

        if (requestWrapper.isDebug()) {
            logDebugInfo(requestWrapper, contextWrapper);
        }
        STimer.pop();
    }

    private void setCandidates(RequestWrapper<WordSuggestionRequest> requestWrapper,
                               ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();
        // Every local list is added under Tag.BRAND whatever its source, including the blacklisted
        // names. Only the top dictionary names go through addTopCandidates.
        context.addLocalCandidates(Tag.BRAND, context.getPreferredPoiNames());
        context.addLocalCandidates(Tag.BRAND, context.getNonpreferredPoiNames());
        context.addLocalCandidates(Tag.BRAND, context.getCategoryNamesFromKnowledge());
        context.addLocalCandidates(Tag.BRAND, context.getTopBrandsFromKnowledge());
        context.addLocalCandidates(Tag.BRAND, context.getPoiBlackList());

        context.addTopCandidates(Tag.BRAND, context.getTopPoiNamesFromDict());
    }

    private NameSearcherRequest buildTopPrefixRequest(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                               ContextWrapper<WordSuggestionContext> contextWrapper,
                                               String lang) {
        // Unlike the local and knowledge requests, this one sets no geohash list. It takes the
        // language from the caller rather than the context cursor and searches top entries only.
        NameSearcherRequest request = new NameSearcherRequest();
        setQuery(requestWrapper, contextWrapper, request);
        setAnchorPoint(requestWrapper, contextWrapper, request);
        setLocale(requestWrapper, contextWrapper, request);
        request.addLanguage(lang);
        setLangContext(requestWrapper, contextWrapper, request);
        setLocationContext(requestWrapper, contextWrapper, request);
        request.setSearchInTopOnly();

        return request;
    }

    private void getTopBrandsFromDictionary(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                            ContextWrapper<WordSuggestionContext> contextWrapper, String lang) {
        WordSuggestionRequest request = requestWrapper.getRequest();
        WordSuggestionContext context = contextWrapper.getContext();
        // There is no stopRetrieving check on entry; predictTopBrand checks both limits before
        // each call.
        NameSearcher searcher = NameSearcher.getSearcher(Tag.BRAND, NameSource.DICTIONARY);
        if (null == searcher) {
            return;
        }

        NameSearcherRequest searchRequest = buildTopPrefixRequest(requestWrapper, contextWrapper, lang);

        boolean continuePredict = searcher.prefixSearch(searchRequest);
        if (!continuePredict) {
            return;
        }

        List<NameCandidate> nameCandidates = new ArrayList<>();
        while (searcher.hasNext()) {
            NameCandidate nameCandidate = searcher.next();
            context.addPoiWord(nameCandidate.getWord());
            context.addTopPoiNameFromDict(nameCandidate);
            if (requestWrapper.isDebug()) {
                nameCandidates.add(nameCandidate);
            }
            // Both conditions are checked here in every mode, whereas stopRetrieving skips the
            // word limit outside onboard mode.
            if (context.getPoiWordSet().size() >= request.getLimit() || retrievedEnoughPois(requestWrapper, contextWrapper)) {
                break;
            }
        }
        if (requestWrapper.isDebug()) {
            logSearchResult(searchRequest, nameCandidates);
        }
    }

    private boolean isInBlackList(NameCandidate entry) {
        // A candidate matches if either its word or its normalized name is on the list; the word
        // is checked first.
        if (BlackListParser.getInstance().isInBlackList(entry.getWord())) {
            return true;
        } else if (BlackListParser.getInstance().isInBlackList(entry.getNormalizedName())) {
            return true;
        }
        return false;
    }

    private boolean stopRetrieving(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                   ContextWrapper<WordSuggestionContext> contextWrapper) {
        // Onboard mode stops on either the word limit or the dictionary-name cap. Other modes stop
        // only on the cap, which retrievedEnoughPois doubles for them.
        if (requestWrapper.getRequest().isOnboardMode()) {
            if (hasEnoughPoiWords(requestWrapper, contextWrapper) || retrievedEnoughPois(requestWrapper, contextWrapper)) {
                return true;
            }
            return false;
        } else {
            if (retrievedEnoughPois(requestWrapper, contextWrapper)) {
                return true;
            }
            return false;
        }
    }

    private boolean retrievedEnoughPois(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                        ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionRequest request = requestWrapper.getRequest();
        WordSuggestionContext context = contextWrapper.getContext();
        // For example, with a cap of 30, counts of 12 preferred, 10 nonpreferred and 8 top names
        // give 30, which is enough in onboard mode; other modes need 60.
        int count = context.getPreferredPoiNames().size() + context.getNonpreferredPoiNames().size()
                + context.getTopPoiNamesFromDict().size();
        if (request.isOnboardMode()) {
            return count >= MAX_PLACE_COUNT_TO_RETRIEVE;
        } else {
            return count >= MAX_PLACE_COUNT_TO_RETRIEVE * 2;
        }
    }

    private boolean hasEnoughPoiWords(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                      ContextWrapper<WordSuggestionContext> contextWrapper)
    {
        // A limit of zero or less makes this true at once, so predictTopBrand runs no searches;
        // continuePredicting applies the same comparison and runs no tiers.
        return contextWrapper.getContext().getPoiWordSet().size() >= requestWrapper.getRequest().getLimit();
    }

    private void logDebugInfo(RequestWrapper<WordSuggestionRequest> requestWrapper,
                              ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();

        // Writes each count first and then every entry with an index label, in list order. The
        // blacklist section is written only when that list is non-empty.
        STimer.verbose("word count", context.getPoiWordSet().size());
        int num = 0;
        for (String word : context.getPoiWordSet()) {
            // The post-increment labels the words word 0, word 1 and so on, in the word set's
            // iteration order.
            STimer.verbose("word " + num++, word);
        }

        STimer.verbose("top brands from knowledge count", context.getTopBrandsFromKnowledge().size());
        for (int i = 0; i < context.getTopBrandsFromKnowledge().size(); i++) {
            NameCandidate candidate = context.getTopBrandsFromKnowledge().get(i);
            STimer.verbose("top brand " + i, candidate.getName());
        }

        STimer.verbose("category names from knowledge count", context.getCategoryNamesFromKnowledge().size());
        for (int i = 0; i < context.getCategoryNamesFromKnowledge().size(); i++) {
            NameCandidate candidate = context.getCategoryNamesFromKnowledge().get(i);
            STimer.verbose("category name " + i, candidate.getName());
        }

        STimer.verbose("preferred poi names from dictionary count", context.getPreferredPoiNames().size());
        for (int i = 0; i < context.getPreferredPoiNames().size(); i++) {
            NameCandidate candidate = context.getPreferredPoiNames().get(i);
            STimer.verbose("preferred poi name " + i, candidate.getNormalizedName() + " @ " +
                    candidate.getGeohash());
        }

        STimer.verbose("nonpreferred poi names from dictionary count", context.getNonpreferredPoiNames().size());
        for (int i = 0; i < context.getNonpreferredPoiNames().size(); i++) {
            NameCandidate candidate = context.getNonpreferredPoiNames().get(i);
            STimer.verbose("nonpreferred poi name " + i, candidate.getNormalizedName() + " @ " +
                    candidate.getGeohash());
        }

        STimer.verbose("top poi names from dictionary count", context.getTopPoiNamesFromDict().size());
        for (int i = 0; i < context.getTopPoiNamesFromDict().size(); i++) {
            NameCandidate candidate = context.getTopPoiNamesFromDict().get(i);
            STimer.verbose("top poi name " + i, candidate.getNormalizedName());
        }

        if (CollectionUtils.isNotEmpty(context.getPoiBlackList())) {
            STimer.verbose("poi name in black list count", context.getPoiBlackList().size());
            for (int i = 0; i < context.getPoiBlackList().size(); i++) {
                NameCandidate candidate = context.getPoiBlackList().get(i);
                STimer.verbose("poi name in black list " + i, candidate.getNormalizedName());
            }
        }
    }
}
