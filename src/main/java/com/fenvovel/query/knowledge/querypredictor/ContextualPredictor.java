/*
 * Turns a partly typed candidate into completed candidates, using documents that a subclass
 * retrieves. contextualPredict asks getContextualDocuments for documents. For each non-null
 * document it builds a token dictionary from the fields in the subclass's field-to-tag map, copies
 * the candidate's terms and, if the last term is a prefix, tries to replace it with every
 * dictionary token that starts with it. Each completion that passes the pattern-priority check
 * becomes a new candidate tied to the document it came from, and results are collected in document
 * order. Subclasses decide how documents are retrieved and, through setRole, how roles are
 * attached.
 */
package com.fenvovel.query.knowledge.querypredictor;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.address.multifield.TagConfidence;
import com.fenvovel.query.knowledge.common.DocumentDictHelper;
import com.fenvovel.query.knowledge.cqu.SearchCandidatePatternPriority;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTerm;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermCandidate;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;

public abstract class ContextualPredictor {
    private static final int MAX_PREDICT_COUNT = 3;

    /**
     * Holds the subclass's map by reference; keys are stored field names and values are the tags
     * given to tokens read from those fields.
     */
    private Map<String, Tag.TagType> fieldTagMap = new HashMap<String, Tag.TagType>();

    public ContextualPredictor(Map<String, Tag.TagType> fieldTagMap) {
        this.fieldTagMap = fieldTagMap;
    }

    /**
     * A null or empty document list yields an immutable empty list; otherwise the result is a new
     * LinkedList, which may still be empty.
     */
    public Collection<UnifiedSearchTermCandidate> contextualPredict(UnifiedSearchTermCandidate termCandidate,
        QueryIdentifierContext queryIdentifierContext) throws IOException {
        List<Document> docList = getContextualDocuments(termCandidate, queryIdentifierContext);
        if (CollectionUtils.isNotEmpty(docList)) {
            LinkedList<UnifiedSearchTermCandidate> predictedTermCandidates = new LinkedList<UnifiedSearchTermCandidate>();
            for (Document doc : docList) {
                if (doc == null) {
                    continue;
                }
                generatePredictedCandidate(doc, termCandidate, predictedTermCandidates, queryIdentifierContext);
            }
            return predictedTermCandidates;
        } else {
            return Collections.emptyList();
        }
    }

    protected abstract List<Document> getContextualDocuments(UnifiedSearchTermCandidate termCandidate,
        QueryIdentifierContext queryIdentifierContext) throws IOException;

    /**
     * The term copies are made once per document and are shared, except for the last term, by
     * every candidate built from that document.
     */
    protected void generatePredictedCandidate(Document doc, UnifiedSearchTermCandidate termCandidate,
        LinkedList<UnifiedSearchTermCandidate> predictedTermCandidates, QueryIdentifierContext queryIdentifierContext) {
        List<UnifiedSearchTerm> rawSearchTermList = termCandidate.getSearchTermList();
        Map<String, List<Tag.TagType>> docTokenDict = DocumentDictHelper.loadTokenDict(doc, fieldTagMap);

        List<UnifiedSearchTerm> rawPredictedSearchTermList = new ArrayList<UnifiedSearchTerm>();
        for (UnifiedSearchTerm term : rawSearchTermList) {
            rawPredictedSearchTermList.add(generateNewTerm(term));
        }

        LinkedList<UnifiedSearchTermCandidate> currentPredictedCandidates = new LinkedList<UnifiedSearchTermCandidate>();
        tryTokenPredict(termCandidate, rawPredictedSearchTermList, docTokenDict, currentPredictedCandidates,
            queryIdentifierContext);
        // Each candidate records only the single document that produced it.
        if (CollectionUtils.isNotEmpty(currentPredictedCandidates)) {
            for (UnifiedSearchTermCandidate cand : currentPredictedCandidates) {
                cand.setPredictedDocumentList(Arrays.asList(doc));
                predictedTermCandidates.add(cand);
            }

        }
    }

    /**
     * The copy keeps the original candidate's terms untouched when predictions change them;
     * subclasses may override this to copy differently.
     */
    protected UnifiedSearchTerm generateNewTerm(UnifiedSearchTerm term) {
        return new UnifiedSearchTerm(term);
    }

    /**
     * Requires a non-empty term list. Only a trailing prefix term is completed, so a candidate
     * whose last term is complete produces nothing.
     */
    private void tryTokenPredict(UnifiedSearchTermCandidate originalTermCandidate,
        List<UnifiedSearchTerm> rawPredictedSearchTermList, Map<String, List<Tag.TagType>> docTokenDict,
        LinkedList<UnifiedSearchTermCandidate> predictedTermCandidates, QueryIdentifierContext queryIdentifierContext) {

        UnifiedSearchTerm lastTerm = rawPredictedSearchTermList.get(rawPredictedSearchTermList.size() - 1);
        if (!lastTerm.isPrefix()) {
            return;
        }

        List<Tag.TagType> matchTypeList = null;
        String matchToken = null;
        String normalizedTerm = DocumentDictHelper.normalizeInput(lastTerm.getTerm());
        // Example: when the normalized token "berlin", listed with CITY and STATE, starts with the
        // normalized prefix "ber", two candidates come out, both with the stored token as the
        // term, one tagged CITY and one STATE. Matching compares normalized forms, but the
        // candidate keeps the token's stored form.
        for (String token : docTokenDict.keySet()) {
            if (DocumentDictHelper.normalizeInput(token).startsWith(normalizedTerm)) {
                matchToken = token;
                matchTypeList = docTokenDict.get(matchToken);
                for (Tag.TagType type : matchTypeList) {
                    UnifiedSearchTerm newTerm = new UnifiedSearchTerm(lastTerm);
                    newTerm.setPrefix(false);
                    // Postal-code completions stay prefix terms, while every other type is marked
                    // complete.
                    if (type == Tag.TagType.POSTALCODE) {
                        newTerm.setPrefix(true);
                    }

                    setRole(newTerm, Arrays.asList(type));

                    newTerm.setAssignedTag(new TagConfidence(type, 1.0));
                    newTerm.setTerm(matchToken);

                    List<UnifiedSearchTerm> searchTermList = new ArrayList<UnifiedSearchTerm>();
                    // The preceding terms are reused as they are; only the last one is replaced.
                    searchTermList.addAll(rawPredictedSearchTermList.subList(0, rawPredictedSearchTermList.size() - 1));
                    searchTermList.add(newTerm);
                    if (SearchCandidatePatternPriority.isValidCandidate(searchTermList, queryIdentifierContext)) {
                        predictedTermCandidates.add(new UnifiedSearchTermCandidate(searchTermList,
                            originalTermCandidate.getUserInput(), queryIdentifierContext));
                    }
                }
            }
        }
    }

    /**
     * Called with a single-element list for each matched type, before the assigned tag is set.
     */
    protected abstract void setRole(UnifiedSearchTerm st, List<Tag.TagType> tagList);
}
