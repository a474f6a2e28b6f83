/*
 * Prepares query-understanding state for unified autosuggest by writing into the shared
 * SuggestionContext instead of producing suggestions. doExecute first decides whether to run a
 * geo-dictionary word prediction. It then always parses the query into a
 * DictBasedQueryUnderstanding and stores it in the context. For pattern languages it scans every
 * candidate's tags and sets admin, brand, street, door and cross-street flags on the context's
 * analyzed result, and in debug mode it logs each candidate. The tier configuration reads the
 * stored prediction result and query understanding back from the context.
 */
package com.fenvovel.onboard.search.unifiedautosuggest;

import com.fenvovel.entity.service.model.v4.abtesting.FeatureContext;
import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.onebox.unifiedautosuggest.AbstractCacheableCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.UnifiedSuggestionUtil;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.KnowledgeQueryParser;
import com.fenvovel.onboard.search.unifiedautosuggest.querypredict.FieldTaggedPredictResult;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.cqu.DictBasedQueryUnderstanding;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermCandidate;
import com.fenvovel.query.knowledge.querypredictor.geodict.GeoDictQueryPredictor;
import com.fenvovel.search.commons.types.SearchComponent;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class QueryPredictCommand extends AbstractCacheableCommand {


    /**
     * Serves as both the SearchConfig key for the static default and the feature name looked up in
     * the request's FeatureContext.
     */
    private final static String AS_UNIFIED_WITH_WP_FEATURE_NAME = "as.unified_with_wp";

    /**
     * The feature value that turns the feature on, compared ignoring case.
     */
    private final static String AS_UNIFIED_WITH_WP_ENABLED = "as.unified_with_wp.enable";

    /**
     * Read once when the class loads, so later config changes do not reach this field. It is used
     * only when the request carries no feature value for the key.
     */
    private static boolean unifiedWithWordPrediction = SearchConfig.getConf().getBoolean(AS_UNIFIED_WITH_WP_FEATURE_NAME);

    /**
     * Delegates unchanged to the base skip check; no extra skip rule is added here.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        return super.isSkipped(requestWrapper, contextWrapper, responseWrapper);
    }

    /**
     * check word suggestion loop: if query from wp, don't continue with it
     *
     * @param suggestionRequest
     * @return
     */
    private boolean isRequestFromWord(SuggestionRequest suggestionRequest) {
        SearchComponent searchComponent = suggestionRequest.getSearchComponent();
        // A request with no search component counts as not coming from word prediction.
        if (searchComponent == null) {
            return false;
        }

        return SearchComponent.WORDPREDICTION.equals(searchComponent);
    }

    /**
     * Checks run in order: word-prediction origin, then minimum length, then the flag. A
     * request-level feature value overrides the static config. For example, a value of
     * "AS.UNIFIED_WITH_WP.ENABLE" gives true and any other non-null value gives false, even when
     * the config flag is true.
     */
    private boolean predictFromWordSuggestion(SuggestionRequest suggestionRequest, SuggestionContext context) {

        if (isRequestFromWord(suggestionRequest)) {
            return false;
        }

        if (context.lessThanMinQueryLength(suggestionRequest.getQuery())) {
            return false;
        }

        if (hasFeatureContext(suggestionRequest)) {
            return isASUnifiedWithWPEnabledByABTest(suggestionRequest);
        } else {
            return unifiedWithWordPrediction;
        }
    }

    /**
     * True only when a FeatureContext exists and returns a non-null value for the feature name.
     * The lookup is repeated in isASUnifiedWithWPEnabledByABTest, so each enabled request queries
     * the feature value twice.
     */
    private boolean hasFeatureContext(SuggestionRequest suggestionRequest) {
        FeatureContext featureContext = suggestionRequest.getFeatureContext();
        if (featureContext == null) {
            return false;
        }
        String val = featureContext.getAndLogFeatureValue(AS_UNIFIED_WITH_WP_FEATURE_NAME);
        return val != null;
    }

    private boolean isASUnifiedWithWPEnabledByABTest(SuggestionRequest suggestionRequest) {
        FeatureContext featureContext = suggestionRequest.getFeatureContext();
        if (featureContext == null) {
            return false;
        }
        String val = featureContext.getAndLogFeatureValue(AS_UNIFIED_WITH_WP_FEATURE_NAME);
        if (val == null) {
            return false;
        }
        // Any non-null value other than the enable string, in any case, disables the prediction.
        return AS_UNIFIED_WITH_WP_ENABLED.equalsIgnoreCase(val);
    }

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest suggestionRequest = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // word prediction query tag
        if (predictFromWordSuggestion(suggestionRequest, context)) {
            // A new predictor is created per request.
            GeoDictQueryPredictor predictor = new GeoDictQueryPredictor();
            FieldTaggedPredictResult fieldTaggedPredictResult = predictor.predict(suggestionRequest, context);
            // The result may be null; the size is traced only for a non-null result.
            if (null != fieldTaggedPredictResult) {
                STimer.info("Auto unified with word", fieldTaggedPredictResult.getPredictTagQuery().size() + " tagged queries");
            }
            // Stored even when null. A null result makes hasCandidatesFromWordPrecition in the
            // tier configuration return false.
            context.setFieldTaggedPredictResult(fieldTaggedPredictResult);
        }

        // Parsing runs whether or not prediction ran.
        DictBasedQueryUnderstanding dictBasedQueryUnderstanding = KnowledgeQueryParser.parse(requestWrapper, contextWrapper);

        context.setDictBasedQueryUnderstanding(dictBasedQueryUnderstanding);

        //analyze the candidates and store the result in the context
        if (UnifiedSuggestionUtil.isPatternLanguage(suggestionRequest.getLocale())) {
            candidateAnalyse(dictBasedQueryUnderstanding, context, suggestionRequest.getQuery());
        }
        //log candidates
        logCandidates(requestWrapper, contextWrapper);
    }

    /**
     * Only active when the request is in debug mode. It traces the candidate count, then each
     * candidate's toString under "candidate 0", "candidate 1" and so on, and does nothing for a
     * null or empty candidate list.
     */
    private void logCandidates(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper) {
        if (requestWrapper.isDebug()) {
            DictBasedQueryUnderstanding dictBasedQueryUnderstanding = contextWrapper.getContext().getDictBasedQueryUnderstanding();
            if (null != dictBasedQueryUnderstanding && CollectionUtils.isNotEmpty(dictBasedQueryUnderstanding.getCandidateList())) {
                List<UnifiedSearchTermCandidate> unifiedSearchTermCandidateList = dictBasedQueryUnderstanding.getCandidateList();
                STimer.verbose("candidates from dict query understanding", unifiedSearchTermCandidateList.size());
                for (int index = 0; index < unifiedSearchTermCandidateList.size(); ++index) {
                    UnifiedSearchTermCandidate candidate = unifiedSearchTermCandidateList.get(index);
                    STimer.verbose("candidate " + index, candidate.toString());
                }
            }
        }
    }

    /**
     * Store the analyzed result of all unified tag have to context
     *
     * @param dictBasedQueryUnderstanding
     * @param context
     * @param originalQuery
     */
    private void candidateAnalyse(DictBasedQueryUnderstanding dictBasedQueryUnderstanding, SuggestionContext context, String originalQuery) {
        // A null understanding, or a null or empty query, leaves the analyzed result untouched.
        if (null == dictBasedQueryUnderstanding || null == originalQuery || originalQuery.isEmpty()) {
            return;
        }

        List<UnifiedSearchTermCandidate> candidateList = dictBasedQueryUnderstanding.getCandidateList();

        // Flags are only ever set to true here and never reset. One matching tag in any candidate
        // is enough; for example, a brand tag in the second of three candidates sets hasBrand.
        for (UnifiedSearchTermCandidate candidate : candidateList) {
            String caSearchName = originalQuery;
            List<Tag> list = candidate.getTagList();
            for (Tag tag : list) {
                // Admin types are caught by isAdmin before the switch, so they never reach it. Tag
                // types other than the four listed fall to default and set nothing.
                if (tag.getType().isAdmin()) {
                    caSearchName = caSearchName.replace(tag.getName(), "").trim();
                    context.getUnifiedCandidatesAnalyzedResult().setHasAdmin(true);
                } else {
                    switch (tag.getType()) {
                        case BRAND:
                            context.getUnifiedCandidatesAnalyzedResult().setHasBrand(true);
                            break;
                        case STREET:
                            context.getUnifiedCandidatesAnalyzedResult().setHasStreet(true);
                            break;
                        case DOOR:
                            context.getUnifiedCandidatesAnalyzedResult().setHasDoor(true);
                            break;
                        case XSTREET:
                            context.getUnifiedCandidatesAnalyzedResult().setHasXStreet(true);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
