/*
 * Suggests cross streets for multi-box requests with intersection intent, using the autosuggestion
 * cross-street searcher fed by the street part of the multi-box query. doExecute loads arguments,
 * predict collects candidates until the distinct word count reaches the request limit, and
 * setResult turns each collected candidate into a one-candidate tagged sentence on the context.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest.multibox;

import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.PredictionPattern;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcher;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcherRequest;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MultiBoxXStreetPrediction extends MultiBoxPrediction {
    /**
     * Distinct words seen; only its size is used, as the stop condition in predict.
     */
    private Set<String> wordSet = new LinkedHashSet<String>();
    /**
     * Every candidate pulled, duplicates included, in retrieval order.
     */
    private List<NameCandidate> candidateList = new ArrayList<NameCandidate>();

    public MultiBoxXStreetPrediction() {
        timeoutCheck = false;
    }

    /**
     * Runs only when the superclass does not skip and the intent is INTERSECTION.
     */
    @Override
    protected boolean isSkipped(
        RequestWrapper<WordSuggestionRequest> requestWrapper,
        ContextWrapper<WordSuggestionContext> contextWrapper,
        ResponseWrapper<WordSuggestionResponse> responseWrapper) {
        WordSuggestionRequest request = requestWrapper.getRequest();
        Intent intent = request.getIntent();

        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
            return true;
        }

        if (intent == Intent.INTERSECTION) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void doExecute(
        RequestWrapper<WordSuggestionRequest> requestWrapper,
        ContextWrapper<WordSuggestionContext> contextWrapper,
        ResponseWrapper<WordSuggestionResponse> responseWrapper)
        throws SearchFlowException {
        setArguments(requestWrapper, contextWrapper);
        predict();
        setResult();
    }

    private void predict() {
        // No geohash list or local-only flag is set here, unlike the street dictionary path.
        NameSearcherRequest request = new NameSearcherRequest();
        request.setQuery(getXStreetQuery());
        request.setMultiBoxQuery(getContext().getMultiBoxQuery());
        request.setAnchorPoint(getRequest().getAnchorPoint());
        request.setLimit(getRequest().getLimit());
        request.setLangList(getContext().getLangList());
        request.setLocale(getRequest().getLocale());

        NameSearcher searcher = NameSearcher.getSearcher(Tag.XSTREET,
            NameSource.AUTOSUGGESTION);
        if (null == searcher) {
            return;
        }

        if (searcher.prefixSearch(request)) {
            while (searcher.hasNext()) {
                NameCandidate candidate = searcher.next();
                wordSet.add(candidate.getWord());
                candidateList.add(candidate);
                // Duplicate words are kept in candidateList but not counted; with a limit of 3 and
                // words A, A, B, C, four candidates are kept and the loop stops after C.
                if (wordSet.size() >= getRequest().getLimit()) {
                    break;
                }
            }
        }
    }

    /**
     * Reads the street part of the multi-box query, joined the same way as the street prediction
     * joins it.
     */
    private String getXStreetQuery() {
        Sentence sentence = getContext().getMultiBoxQuery().getStreetQuery();
        return Util.joinSentenceForQuery(sentence);
    }

    private void setResult() {
        PredictionPattern pp = new PredictionPattern();
        pp.addTag(Tag.STREET);

        // Publishes in retrieval order with no ranking, duplicates included.
        for (NameCandidate item : candidateList) {
            Sentence sentence = new Sentence();
            sentence.addNameCandidate(item);
            getContext().addTaggedSentence(sentence);
        }
    }
}
