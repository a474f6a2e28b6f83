/*
 * Builds personalized suggestions for one user, in cloud mode only and only when personalization
 * is enabled. predict runs a prefix search on the personalization searcher, keyed by the user id,
 * query, anchor point, locale and language context. The candidates are ordered by frequency and
 * then regrouped by distance. Each one becomes a tagged sentence in the context's p13n sentence
 * list. setResults then marks every sentence in that list as personalized and adds it to the
 * context's tagged sentences, so predict must run first.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.ranking.RankingType;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcher;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcherRequest;
import com.fenvovel.onboard.search.wordsuggestion.util.NameCandidateUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.SentenceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: Personalization prediction
 */
public class PersonalizationPrediction extends PredictionCommand {

    /**
     * Clears the inherited timeoutCheck flag, as the street command does.
     */
    public PersonalizationPrediction() {
        timeoutCheck = false;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                ContextWrapper<WordSuggestionContext> contextWrapper,
                                ResponseWrapper<WordSuggestionResponse> responseWrapper) {

        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
            return true;
        }

        WordSuggestionRequest request = requestWrapper.getRequest();

        if (request.isWordFromAutoOnly()) {
            return true;
        }

        // Both conditions must hold. Cloud mode without personalization enabled is skipped, and so
        // is the reverse.
        if (!(request.isCloudMode() && request.isEnablePersonalization())) {
            return true;
        }

        return false;
    }

    @Override
    protected void doExecute(RequestWrapper<WordSuggestionRequest> requestWrapper,
                             ContextWrapper<WordSuggestionContext> contextWrapper,
                             ResponseWrapper<WordSuggestionResponse> responseWrapper) throws SearchFlowException {
        predict(requestWrapper, contextWrapper);
        setResults(requestWrapper, contextWrapper);
    }

    /**
     * No geohash list or search language is set here, so the search is keyed by user id and query,
     * not by tier.
     */
    private NameSearcherRequest buildRequest(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                             ContextWrapper<WordSuggestionContext> contextWrapper) {
        NameSearcherRequest request = new NameSearcherRequest();

        setQuery(requestWrapper, contextWrapper, request);
        setAnchorPoint(requestWrapper, contextWrapper, request);
        setLocale(requestWrapper, contextWrapper, request);
        setLangContext(requestWrapper, contextWrapper, request);
        setUsrId(requestWrapper, contextWrapper, request);

        return request;
    }

    private void predict(RequestWrapper<WordSuggestionRequest> requestWrapper,
                         ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();

        NameSearcherRequest request = buildRequest(requestWrapper, contextWrapper);
        // If no searcher is registered, the candidate list stays empty and no sentences are made.
        // The trace is still pushed and popped.
        NameSearcher searcher = NameSearcher.getSearcher(Tag.P13N, NameSource.PERSONALIZATION);
        List<NameCandidate> candidateList = new ArrayList<NameCandidate>();
        String trace = "get p13n record: userId=" + request.getUsrId() + "; query=" + request.getQuery();
        STimer.push(trace);
        if (null != searcher) {
            if (searcher.prefixSearch(request)) {
                while (searcher.hasNext()) {
                    candidateList.add(searcher.next());
                }
            }
        }
        STimer.pop();

        if (requestWrapper.isDebug()) {
            logP13NCandiates(candidateList);
        }

        // Frequency ordering comes first because sortByDistance only reorders the groups with a
        // valid location. Candidates without a valid location keep this frequency order.
        NameCandidateUtils.sortByFrequency(candidateList);
        sortByDistance(requestWrapper, contextWrapper, candidateList);
        //generate sentences
        for (NameCandidate candidate : candidateList) {
            context.addTaggedP13NSentenceList(SentenceUtils.buildSentence(candidate, getRankingType(candidate)));
        }
    }

    private void logP13NCandiates(List<NameCandidate> candidateList) {
        STimer.verbose("p13n candidates", candidateList.size());
        for (int i = 0; i < candidateList.size(); i++) {
            NameCandidate candidate = candidateList.get(i);
            StringBuilder builder = new StringBuilder();
            builder.append("type=").append(candidate.getEntityType()).append("; ");
            builder.append("name=").append(candidate.getName());
            STimer.verbose("candidate " + i, builder.toString());
        }
    }

    /**
     * Splits the list into three groups. First come candidates with a valid location that are not
     * faraway entities, sorted by distance to the anchor point. Next come those without a valid
     * location, in their earlier order. Last come faraway entities with a valid location, sorted
     * by distance. For example, [far entity A, B with no location, nearby POI C] becomes [C, B,
     * A].
     */
    private void sortByDistance(RequestWrapper<WordSuggestionRequest> requestWrapper,
                                ContextWrapper<WordSuggestionContext> contextWrapper,
                                List<NameCandidate> candidateList) {
        WordSuggestionRequest request = requestWrapper.getRequest();

        List<NameCandidate> tmpList = new ArrayList<NameCandidate>(candidateList);
        // The caller's list is cleared and refilled in place, so the reorder is seen through the
        // same reference.
        candidateList.clear();
        List<NameCandidate> sentenceList = new ArrayList<NameCandidate>();
        List<NameCandidate> faraway = new ArrayList<NameCandidate>();
        for (NameCandidate candidate : tmpList) {
            if (candidate.getLocation().isValid()) {
                if (candidate.getNameType().equals(Tag.P13N_FARAWAY_ENTITY)) {
                    faraway.add(candidate);
                } else {
                    sentenceList.add(candidate);
                }
            }
        }
        // Removing both located groups leaves tmpList with only the candidates that have no valid
        // location, including faraway entities without one.
        for (NameCandidate candidate : sentenceList) {
            tmpList.remove(candidate);
        }
        for (NameCandidate candidate : faraway) {
            tmpList.remove(candidate);
        }

        NameCandidateUtils.sortByDistance(sentenceList, request.getAnchorPoint());
        NameCandidateUtils.sortByDistance(faraway, request.getAnchorPoint());
        candidateList.addAll(sentenceList);
        candidateList.addAll(tmpList);
        candidateList.addAll(faraway);
    }

    /**
     * Query, brand and category names all share P13N_QUERY. Any type not matched here falls
     * through to P13N_ADMIN.
     */
    private RankingType getRankingType(NameCandidate candidate) {
        if (candidate.getNameType().equals(Tag.P13N_QUERY) || candidate.getNameType().equals(Tag.P13N_BRAND)
                || candidate.getNameType().equals(Tag.P13N_CATEGORYNAME)) {
            return RankingType.P13N_QUERY;
        } else if (candidate.getNameType().equals(Tag.P13N_POI)) {
            return RankingType.P13N_POI;
        } else if (candidate.getNameType().equals(Tag.P13N_ADDRESS)) {
            return RankingType.P13N_ADDRESS;
        } else if (candidate.getNameType().equals(Tag.P13N_STREET)) {
            return RankingType.P13N_STREET;
        } else if (candidate.getNameType().equals(Tag.P13N_FARAWAY_ENTITY)) {
            return RankingType.P13N_FARAWAY_ENTITY;
        } else {
            return RankingType.P13N_ADMIN;
        }
    }

    /**
     * Every p13n sentence built by predict is flagged as personalized before it joins the shared
     * tagged sentence list.
     */
    private void setResults(RequestWrapper<WordSuggestionRequest> requestWrapper,
                            ContextWrapper<WordSuggestionContext> contextWrapper) {
        WordSuggestionContext context = contextWrapper.getContext();
        for (Sentence sentence : contextWrapper.getContext().getTaggedP13NSentenceList()) {
            sentence.setPersonalized(true);
            context.addTaggedSentence(sentence);
        }
    }
}
