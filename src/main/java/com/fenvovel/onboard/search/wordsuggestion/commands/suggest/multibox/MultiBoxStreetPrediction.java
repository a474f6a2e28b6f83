/*
 * Suggests street names for a multi-box query whose intent is a street, and publishes each
 * suggestion as a one-candidate tagged sentence on the word-suggestion context. doExecute loads
 * per-request state through setArguments. doPrediction then either asks the autosuggestion street
 * searcher, when an admin area is present, or walks the street dictionary language by language and
 * geohash tier by tier, and setResult publishes what was gathered. If that pass leaves no tagged
 * sentences and the street query contains a space, the query is rewritten and a second pass runs
 * with only the language and tier indexes reset. The word set, the retrieved list and the result
 * list carry over between passes and feed the limit checks.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest.multibox;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.config.WordSuggestionConfig;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.PredictionPattern;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.ranking.ScoreUtils;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcher;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcherRequest;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;
import com.fenvovel.onboard.search.wordsuggestion.wordsegmentation.SegmenterFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MultiBoxStreetPrediction extends MultiBoxPrediction {
    /**
     * Read from configuration once, when the class loads; it caps how many dictionary candidates
     * one execution may pull.
     */
    private static final int MAX_STREET_COUNT_TO_RETRIEVE =
        WordSuggestionConfig.getMaxRetrievedStreetCount();

    /**
     * Distinct candidate words in first-seen order; its size is what gets compared against the
     * request limit.
     */
    private Set<String> wordSet = new LinkedHashSet<String>();
    /**
     * Every dictionary candidate pulled, counted before diacritic filtering; only used for the
     * retrieval cap.
     */
    private List<NameCandidate> retrievedStreetList =
        new ArrayList<NameCandidate>();
    /**
     * Candidates that setResult publishes, in the order they were added.
     */
    private List<NameCandidate> resultCandidateList =
        new ArrayList<NameCandidate>();

    public MultiBoxStreetPrediction() {
        timeoutCheck = false;
    }

    /**
     * Only the cursors are reset, so a second prediction pass still sees the words and candidates
     * from the first pass.
     */
    private void resetQueryParameters() {
        langIndex = 0;
        geohashTierIndex = 0;
    }

    @Override
    protected void setArguments(
        RequestWrapper<WordSuggestionRequest> requestWrapper,
        ContextWrapper<WordSuggestionContext> contextWrapper) {
        this.requestWrapper = requestWrapper;
        this.contextWrapper = contextWrapper;

        // Cleared here so that a second execution on the same instance does not start with the
        // previous request's words or candidates.
        wordSet.clear();
        retrievedStreetList.clear();
        resultCandidateList.clear();
        languageList.clear();
        languageList.addAll(getContext().getLangList());
        langIndex = 0;
        tieredGeohash = getContext().getStreetTieredGeohash();
        geohashTierIndex = 0;
    }

    /**
     * Runs only when the superclass does not skip and the request intent is exactly STREET; a null
     * intent is skipped.
     */
    @Override
    protected boolean isSkipped(
        RequestWrapper<WordSuggestionRequest> requestWrapper,
        ContextWrapper<WordSuggestionContext> contextWrapper,
        ResponseWrapper<WordSuggestionResponse> responseWrapper) {
        WordSuggestionRequest request = requestWrapper.getRequest();

        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
            return true;
        }

        Intent intent = request.getIntent();
        if (null != intent && intent.equals(Intent.STREET)) {
            return false;
        }

        return true;
    }

    @Override
    protected void doExecute(
        RequestWrapper<WordSuggestionRequest> requestWrapper,
        ContextWrapper<WordSuggestionContext> contextWrapper,
        ResponseWrapper<WordSuggestionResponse> responseWrapper)
        throws SearchFlowException {
        setArguments(requestWrapper, contextWrapper);

        doPrediction();

        // A rewrite is tried only when the first pass published nothing, because noResultFound
        // checks just the context's tagged sentence list.
        if (noResultFound()) {
            resetQueryParameters();
            String streetQuery = getStreetQuery();
            // The check uses the joined street query; rewriteQuery then reads it again before
            // rewriting.
            if (needToRewriteQuery(streetQuery)) {
                rewriteQuery();
                doPrediction();
            }
        }
    }

    private boolean noResultFound() {
        PredictionPattern pp = new PredictionPattern();
        pp.addTag(Tag.STREET);

        return getContext().getTaggedSentenceList().isEmpty();
    }

    /**
     * Prefers the request locale's three-letter language code; with no locale, falls back to the
     * first primary language of the language context; otherwise returns null.
     */
    private ACLanguage getLanguage() {
        Locale locale = getRequest().getLocale();
        if (null != locale) {
            String iso3Language = null;
            try {
                // getISO3Language throws MissingResourceException when the locale has no
                // three-letter code, and that case ends with null.
                iso3Language = locale.getISO3Language();
            } catch (MissingResourceException e) {
                // no ISO3 code for this locale; leave the language unset
            }
            if (null != iso3Language) {
                return ACLanguage.parse(locale.getISO3Language());
            }
        } else {
            Iterator iterator = getRequest().getLanguageContext()
                .getPrimaryLanguages().iterator();
            if (iterator.hasNext()) {
                return ACLanguage.parse((String) iterator.next());
            }
        }
        return null;
    }

    private ACCountry getCountry() {
        LocationContext locationContext = getRequest().getLocationContext();
        if (null == locationContext) {
            return null;
        }
        return locationContext.getAcCountry();
    }

    /**
     * Only a non-empty query containing a space qualifies, e.g. "main st" gives true while "main"
     * or "" gives false.
     */
    private boolean needToRewriteQuery(String streetQuery) {
        if (StringUtils.isEmpty(streetQuery)) {
            return false;
        }

        if (StringUtils.contains(streetQuery, ' ')) {
            return true;
        }

        return false;
    }

    private void rewriteQuery() {
        String streetQuery = getStreetQuery();
        ACLanguage acLang = getLanguage();
        String rewrittenStreetQuery =
            getRewriteQueryForStreet(getCountry(), acLang, streetQuery);

        // An empty rewrite leaves the street query unchanged, so the second prediction pass
        // repeats the original query.
        if (!rewrittenStreetQuery.isEmpty()) {
            // The rewritten text is segmented with the default segmenter and replaces the street
            // part of the multi-box query, which both search paths read.
            Sentence rewrittenSentence = SegmenterFactory.getDefaultSegmenter()
                .segment(rewrittenStreetQuery);
            getContext().getMultiBoxQuery()
                .setStreetQuery(rewrittenSentence);
        }
    }

    /**
     * Searching happens only when the context lacks enough words, but setResult always runs, so
     * anything already in resultCandidateList is published either way.
     */
    protected void doPrediction() {
        if (!getContext().hasEnoughWords()) {
            if (hasAdmin()) {
                predictFromAutoSuggestion();
            } else {
                doNearbyPrediction();
            }
        }

        setResult();
    }

    private NameSearcherRequest buildAutoRequest() {
        NameSearcherRequest request = new NameSearcherRequest();
        request.setMultiBoxQuery(getContext().getMultiBoxQuery());
        // Uses the original string of the street sentence, unlike the dictionary path, which uses
        // the joined form from getStreetQuery.
        request.setQuery(
            getContext().getMultiBoxQuery().getStreetQuery()
                .getOriginalString());

        request.setAnchorPoint(getRequest().getAnchorPoint());
        request.setGeohashList(getContext().getGeoHashList());
        request.setLocale(getRequest().getLocale());
        request.setLangList(getContext().getLangList());
        request.setLimit(getRequest().getLimit());
        request.setSearchInLocalOnly();
        request.setTimeout(getRequest().getTimeOut());
        request.setSearchMode(getRequest().getSearchMode());

        return request;
    }

    /**
     * Keeps the first candidate for each word and drops later duplicates; the result count is
     * bounded only by the limit set in the request.
     */
    private void predictFromAutoSuggestion() {
        NameSearcher searcher = NameSearcher.getSearcher(Tag.STREET,
            NameSource.AUTOSUGGESTION);
        if (null == searcher) {
            return;
        }

        NameSearcherRequest request = buildAutoRequest();
        if (searcher.prefixSearch(request)) {
            NameCandidate candidate;
            while (searcher.hasNext()) {
                candidate = searcher.next();
                String word = candidate.getWord();
                if (wordSet.contains(word)) {
                    continue;
                }

                wordSet.add(word);
                resultCandidateList.add(candidate);
            }
        }
    }

    /**
     * Nothing is searched without street dictionary index data or a tiered geohash, which
     * continuePredicting reads.
     */
    private void doNearbyPrediction() {
        if (!getContext().hasStreetDictIndexData()
            || null == tieredGeohash) {
            return;
        }

        while (hasUnsearchedLanguage()) {
            // Each language starts again from the first geohash tier.
            resetGeohashTier();
            predictByLanguage();
        }
    }

    /**
     * Stops on timeout, once the distinct word count reaches the request limit, or when the tier
     * index passes the last tier.
     */
    private boolean continuePredicting() {
        if (isTimeOut() || wordSet.size() >= getRequest().getLimit()) {
            return false;
        } else if (geohashTierIndex < tieredGeohash.getTierCount()) {
            return true;
        } else {
            return false;
        }
    }

    private void predictByLanguage() {
        String language = getCurrentLang();
        if (null == language) {
            return;
        }

        List<NameCandidate> candidateList;
        List<String> geohashList;
        while (continuePredicting()) {
            geohashList = getCurrentGeohashTier();
            candidateList =
                getStreetCandidateList(geohashList, language, true);
            // Preferred names of a tier are added before its non-preferred names, so they come
            // first in resultCandidateList.
            for (NameCandidate candidate : candidateList) {
                addCandidate(candidate);
            }

            candidateList =
                getStreetCandidateList(geohashList, language, false);
            for (NameCandidate candidate : candidateList) {
                addCandidate(candidate);
            }
        }
    }

    /**
     * Adds without a word check, so the same word can appear more than once in the result list.
     */
    private void addCandidate(NameCandidate candidate) {
        resultCandidateList.add(candidate);
    }

    /**
     * The flag picks preferred-only or non-preferred-only search; the request is always local-only
     * and holds just the one language.
     */
    private NameSearcherRequest buildLocalPrefixRequest(
        List<String> geohashList, String language, boolean preferPrefer) {
        NameSearcherRequest request = new NameSearcherRequest();
        request.setQuery(getStreetQuery());
        setAnchorPoint(request);
        request.setGeohashList(geohashList);
        setLocale(request);
        request.addLanguage(language);
        setLangContext(request);
        setLocationContext(request);
        request.setSearchInLocalOnly();

        if (preferPrefer) {
            request.setSearchPreferredOnly();
        } else {
            request.setSearchNonPreferredOnly();
        }

        return request;
    }

    /**
     * Returns an empty list on a null tier or language, when retrieval has already hit a limit, or
     * when no dictionary searcher exists.
     */
    private List<NameCandidate> getStreetCandidateList(
        List<String> geohashList, String language, boolean preferPrefer) {
        List<NameCandidate> resultList = new ArrayList<NameCandidate>();

        if (null == geohashList || null == language) {
            return resultList;
        }

        if (stopRetrieving()) {
            return resultList;
        }

        NameSearcher searcher =
            NameSearcher.getSearcher(Tag.STREET, NameSource.DICTIONARY);
        if (null == searcher) {
            return resultList;
        }

        NameSearcherRequest request =
            buildLocalPrefixRequest(geohashList, language, preferPrefer);
        if (searcher.prefixSearch(request)) {
            NameCandidate candidate;
            while (searcher.hasNext()) {
                candidate = searcher.next();
                // Recorded before filtering, so candidates that the diacritic filter removes still
                // count toward both the word limit and the retrieval cap.
                retrievedStreetList.add(candidate);
                wordSet.add(candidate.getWord());

                resultList.add(candidate);
                // Checked after each candidate, so at most one candidate goes past the limit
                // before the loop stops.
                if (stopRetrieving()) {
                    break;
                }
            }
        }

        return Util.filterNameByDiacriticChar(resultList);
    }

    private String getStreetQuery() {
        Sentence sentence = getContext().getMultiBoxQuery().getStreetQuery();
        return Util.joinSentenceForQuery(sentence);
    }

    /**
     * True once the distinct words reach the request limit, or once the retrieval cap is reached.
     */
    public boolean stopRetrieving() {
        if (wordSet.size() >= getRequest().getLimit()) {
            return true;
        }

        return retrievedEnoughStreets();
    }

    /**
     * The cap is the configured count in onboard mode and three times that count otherwise, e.g. a
     * configured 50 allows 50 or 150 retrieved candidates.
     */
    private boolean retrievedEnoughStreets() {
        if (getRequest().isOnboardMode()) {
            return retrievedStreetList.size() >= MAX_STREET_COUNT_TO_RETRIEVE;
        } else {
            return retrievedStreetList.size() >= MAX_STREET_COUNT_TO_RETRIEVE
                * 3;
        }
    }

    /**
     * With an admin area, candidates are published in retrieval order; otherwise
     * ScoreUtils.sortStreet ranks them and publishing follows its map's key order, one sentence
     * per street name.
     */
    private void setResult() {
        if (hasAdmin()) {
            for (final NameCandidate candidateItem : resultCandidateList) {
                Sentence sentence = new Sentence();
                sentence.addNameCandidate(candidateItem);
                getContext().addTaggedSentence(sentence);
            }
        } else {
            Map<String, NameCandidate> map =
                ScoreUtils.sortStreet(getRequest(), getContext(),
                    resultCandidateList, isDebugMode());

            for (final String streetName : map.keySet()) {
                NameCandidate candidateItem = map.get(streetName);
                Sentence sentence = new Sentence();
                sentence.addNameCandidate(candidateItem);
                getContext().addTaggedSentence(sentence);
            }
        }

        // Every result candidate is also registered as a local STREET candidate, including those
        // the ranking map did not keep.
        for (NameCandidate candidate : resultCandidateList) {
            getContext().addLocalCandidate(Tag.STREET, candidate);
        }
    }
}
