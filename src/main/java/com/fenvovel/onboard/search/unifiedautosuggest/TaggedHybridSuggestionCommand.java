/*
 * Runs suggestion sub-commands for mixed queries that dictionary-based query understanding has
 * split into several tagged terms. doExecute sorts the tagged candidates by pattern score and
 * walks them in score groups, expanding the prefix end term when it is 2 to 4 characters long. It
 * sends each candidate to a brand-place, street or admin path, and every sub-command shares the
 * same request, context and response wrappers. Place and street candidates try contextual
 * prediction first and fall back to regular tagged queries built by the createFieldTaggedQuery
 * helpers. Work stops once five candidates have been dispatched, or once the context holds results
 * and scores fall to 1.0 or below.
 */
package com.fenvovel.onboard.search.unifiedautosuggest;

import static com.fenvovel.query.knowledge.Tag.TagType.BRAND;
import static com.fenvovel.query.knowledge.Tag.TagType.CITY;
import static com.fenvovel.query.knowledge.Tag.TagType.COUNTY;
import static com.fenvovel.query.knowledge.Tag.TagType.LOCALITY;
import static com.fenvovel.query.knowledge.Tag.TagType.POSTALCODE;
import static com.fenvovel.query.knowledge.Tag.TagType.STATE;
import static com.fenvovel.query.knowledge.Tag.TagType.STREET;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowTimeoutException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.Doc2PoiHelper;
import com.fenvovel.onboard.commons.utils.GeoUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.places.config.PlaceRadiusConfig;
import com.fenvovel.onboard.search.unifiedautosuggest.address.TaggedAdminSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.address.TaggedStreetSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionCommandPolicyHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.places.TaggedPlaceSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQueryHelper;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.cqu.DictBasedQueryUnderstanding;
import com.fenvovel.query.knowledge.cqu.SearchCandidateExpander;
import com.fenvovel.query.knowledge.cqu.StreetTaggingValidator;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTerm;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermCandidate;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermHelper;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.query.knowledge.querypredictor.ContextualPlaceQueryPredictor;
import com.fenvovel.query.knowledge.querypredictor.ContextualStreetQueryPredictor;
import com.fenvovel.search.commons.logging.SLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

/**
 * Hybrid suggestion command, mainly cope with mixed query.
 */
public class TaggedHybridSuggestionCommand extends AbstractSuggestionCommand
{
    /**
     * An end term shorter than this is never expanded, and it gets no fallback place query. For
     * example "b" (length 1) keeps the group as-is, while "bos" (length 3) is expanded.
     */
    private static final int MIN_PREFIX_LENGTH = 2;

    /**
     * Maximum number of candidates for which sub suggestion commands are run.
     */
    private static final int MAX_CANDIDATE = 5;
    /**
     * Caps how much predicted output is tried. The street path counts predicted candidates, while
     * the place path counts tagged queries run, which is at most one per candidate.
     */
    private static final int MAX_PREDICT_CANDIDATE = 2;
    /**
     * Compared with the raw query length, so a four-character input such as "abcd" leaves
     * doExecute before any understanding data is read.
     */
    private static final int HYBRID_MIN_QUERY_LEN = 5;

    private static final List<TagType> STREET_TYPE_LIST = Arrays.asList(STREET);
    private static final List<TagType> BRAND_TYPE_LIST = Arrays.asList(BRAND);
    /**
     * Tag types kept for the prefix tag in admin queries, and in other queries when the prefix is
     * neither exact-matched nor accompanied by an admin tag.
     */
    private static final List<TagType> ADMIN_TYPE_LIST = Arrays.asList(CITY, STATE, LOCALITY, POSTALCODE, COUNTY);
    /**
     * Admin types plus STREET and BRAND. Used when the prefix match is exact or the candidate
     * already carries an admin tag.
     */
    private static final List<TagType> ALL_TYPE_LIST = Arrays.asList(CITY, STATE, LOCALITY, POSTALCODE, COUNTY, STREET, BRAND);

    /**
     * Produces no suggestions of its own; every result comes from the place, street and admin
     * sub-commands it executes. Any return ends the whole command, not just the current candidate
     * or group.
     */
    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        //if it is inappropriate to run hybrid command to because of veryShortQuery case
        if (request.getQuery().length() < HYBRID_MIN_QUERY_LEN)
        {
            return;
        }
        DictBasedQueryUnderstanding dbQu = context.getDictBasedQueryUnderstanding();

        // Extended search terms describe the whole query. Their last entry is the end term, which
        // drives the expansion and fallback choices below.
        List<UnifiedSearchTerm> searchTermList = dbQu.getExtendSearchTermList();
        //need at least two search terms
        if (CollectionUtils.isEmpty(searchTermList) || searchTermList.size() < 2)
        {
            // CollectionUtils.isEmpty also treats a null list as empty, so a missing term list
            // ends the run here too.
            return;
        }
        // Example: "5 main" splits into "5" and "main", and the numeric "5" ends the run. "500
        // main" continues because "500" has three digits.
        if (searchTermList.size() == 2)
        {
            for (UnifiedSearchTerm searchTerm : searchTermList)
            {
                //skip two-term queries containing a short numeric term
                if (StringUtils.isNumericSpace(searchTerm.getTerm()) && searchTerm.getTerm().length() < 3)
                {
                    return;
                }
            }
        }
        final List<UnifiedSearchTermCandidate> candidateList = dbQu.getCandidateList();
        // Sorts the returned list in place. The grouping below depends on this order: a candidate
        // scoring under the current group minimum opens a new group.
        Collections.sort(candidateList, UnifiedSearchTermCandidate.PATTERN_COMPARATOR);

        QueryIdentifierContext qiContext = context.getQueryIdentifierContext();
        // Counts dispatched candidates across all groups: place and street candidates that pass
        // the good-candidate gate, and every admin candidate. It is checked against MAX_CANDIDATE.
        int suggestionCount = 0;

        if (CollectionUtils.isNotEmpty(candidateList))
        {
            // Collects the current score group until it is run. It is then swapped for a fresh
            // list, never cleared.
            List<UnifiedSearchTermCandidate> expandedCandidateList = new ArrayList<>();
            /**
             * We group and sort candidate by their pattern score.
             * MinScore is the minimum score of one group, which is also its first score.
             */
            // Starts at the first candidate's score and is reset when a new group starts.
            double minScore = candidateList.get(0).getPatternScore();
            Iterator<UnifiedSearchTermCandidate> iter = candidateList.iterator();

            /**
             * Loop and run suggestion command for each candidate tag list per call
             */
            while (iter.hasNext())
            {
                UnifiedSearchTermCandidate candidate = iter.next();

                // A candidate joins the current group if it scores at least the group minimum,
                // which is also the group's first score. A lower scored last candidate also joins,
                // so that it is still run.
                if (candidate.getPatternScore() >= minScore
                        || (!iter.hasNext() && candidate.getPatternScore() < minScore))
                {
                    // Because the last candidate is added before the group runs, the scores 1.5,
                    // 1.5, 1.3, 1.2 give a final run holding both 1.3 and 1.2.
                    expandedCandidateList.add(candidate);
                }
                // The group is run when the list ends or the score drops below the group minimum,
                // and the dropping candidate is not yet in it unless it is the last one. With
                // scores 1.5, 1.5, 1.3, 1.2 the
                // two 1.5 candidates are run when 1.3 is reached.
                if (!iter.hasNext() || candidate.getPatternScore() < minScore)
                {
                    List<UnifiedSearchTermCandidate> processedCandidate = null;

                    // The end term is the same for every group, so the expand-or-not choice and
                    // len are identical in each iteration.
                    UnifiedSearchTerm endTerm = dbQu.getExtendSearchTermList().get(
                            dbQu.getExtendSearchTermList().size() - 1);
                    int len = endTerm.getTerm().length();
                    // Example: an end term "bos" (length 3) is expanded. "boston" (length 6) or
                    // "b" (length 1) sends the group through unchanged.
                    if (dbQu.getExtendSearchTermList().size() > 1 && (len < MIN_PREFIX_LENGTH || len > 4))
                    {
                        processedCandidate = expandedCandidateList;
                    }
                    else
                    {
                        // Replaces the group with the prefix expansions of its candidates,
                        // re-sorted by pattern score.
                        processedCandidate = expandSearchCandidate(expandedCandidateList, qiContext);
                    }
                    // Reassigned rather than cleared. In the non-expanded branch
                    // processedCandidate is the same list object, and clearing it would empty the
                    // group about to be run.
                    expandedCandidateList = new ArrayList<>();

                    for (int i = 0; i < processedCandidate.size(); i++)
                    {
                        UnifiedSearchTermCandidate expandedCandidate = processedCandidate.get(i);
                        // Brand is checked first, so a candidate tagged with both a brand and a
                        // street takes the place path.
                        if (isPlaceCandidate(expandedCandidate))
                        {
                            // A candidate with negative confidence is skipped and is not counted.
                            if (expandedCandidate.getConfidence() >= 0)
                            {
                                // A failed gate ends the whole command, not just this candidate.
                                if (!isGoodPlaceCandidate(requestWrapper, contextWrapper, responseWrapper, expandedCandidate, true))
                                {
                                    return;
                                }
                                suggestionCount++;
                                //Try to predict place, if not, using normal suggestion command
                                List<UnifiedSearchTermCandidate> placePredictCandidateList = predictPlaceSearchCandidate(expandedCandidate, qiContext);
                                if (CollectionUtils.isNotEmpty(placePredictCandidateList))
                                {
                                    suggestPredictedPlaceCandidate(placePredictCandidateList, requestWrapper, contextWrapper, responseWrapper);
                                    continue;
                                }
                                else
                                {
                                    // The exact-prefix query runs first. The second call passes
                                    // false as the exact-match flag, and its gate rejects it once
                                    // the context reports any result, so the broader query only
                                    // runs when the first found nothing.
                                    if (len >= MIN_PREFIX_LENGTH)
                                    {
                                        suggestionPlace(requestWrapper, contextWrapper, responseWrapper, expandedCandidate, qiContext, true);
                                        suggestionPlace(requestWrapper, contextWrapper, responseWrapper, expandedCandidate, qiContext, false);
                                    }
                                }
                            }
                        }
                        else if (isStreetCandidate(expandedCandidate))
                        {
                            if (expandedCandidate.getConfidence() >= 0)
                            {
                                // Mirrors the place gate, but checks GEOCODER results instead of
                                // PLACES results.
                                if (!isGoodStreetCandidate(requestWrapper, contextWrapper, responseWrapper, expandedCandidate, true))
                                {
                                    return;
                                }
                                suggestionCount++;
                                //Try to predict street, if not, use normal suggestion command. With admin we would try AND address query as
                                //fallback
                                List<UnifiedSearchTermCandidate> streetPredictCandidateList = predictStreetSearchCandidate(expandedCandidate, qiContext);
                                if (CollectionUtils.isNotEmpty(streetPredictCandidateList))
                                {
                                    suggestPredictedStreetCandidate(streetPredictCandidateList, requestWrapper, contextWrapper, responseWrapper);
                                    continue;
                                }
                                else
                                {
                                    // The non-exact street query is only added when hasAdmin
                                    // holds. Like the place fallback, it is gated off once results
                                    // exist.
                                    suggestionStreet(requestWrapper, contextWrapper, responseWrapper, expandedCandidate, qiContext, true);
                                    if (hasAdmin(expandedCandidate))
                                    {
                                        suggestionStreet(requestWrapper, contextWrapper, responseWrapper, expandedCandidate, qiContext, false);
                                    }
                                }
                            }
                        }
                        else // treat as admin candidate
                        {
                            // Admin candidates are counted and run without the confidence or
                            // good-candidate checks used for places and streets.
                            suggestionCount++;
                            suggestionAdmin(requestWrapper, contextWrapper, responseWrapper, expandedCandidate, qiContext, ADMIN_TYPE_LIST);

                            //The end term may also be a street or brand, so try street and place suggestions as well
                            if (!expandedCandidate.getEndTerm().hasRole())
                            {
                                // Exact street and brand queries come before their non-exact
                                // forms, each limited to one tag type for the prefix. The
                                // non-exact pair is skipped by the gates once any result exists.
                                suggestionStreet(requestWrapper, contextWrapper, responseWrapper, expandedCandidate, qiContext, true, STREET_TYPE_LIST);
                                suggestionPlace(requestWrapper, contextWrapper, responseWrapper, expandedCandidate, qiContext, true, BRAND_TYPE_LIST);
                                suggestionStreet(requestWrapper, contextWrapper, responseWrapper, expandedCandidate, qiContext, false, STREET_TYPE_LIST);
                                suggestionPlace(requestWrapper, contextWrapper, responseWrapper, expandedCandidate, qiContext, false, BRAND_TYPE_LIST);
                            }
                        }
                        //Return if enough sub-query commands has been run
                        if (suggestionCount >= MAX_CANDIDATE)
                        {
                            return;
                        }
                        else if (i + 1 < processedCandidate.size())
                        {
                            //return if there is sufficient geo that has been found
                            if (processedCandidate.get(i + 1).getPatternScore() <= 1.0
                                    && SuggestionCommandPolicyHelper.containsResult(context))
                            {
                                return;
                            }
                        }
                    }
                }
                //Start a new group with the lower scored candidate
                if (candidate.getPatternScore() < minScore)
                {
                    minScore = candidate.getPatternScore();
                    //Stop at a low pattern score once results exist
                    if (minScore <= 1.0)
                    {
                        if (SuggestionCommandPolicyHelper.containsResult(context))
                        {
                            return;
                        }
                    }
                    // The lower-scored candidate becomes the first member of the new group. For
                    // the last candidate it has already been run above, and this new list is never
                    // used.
                    expandedCandidateList.add(candidate);
                }
                // Catches counts reached on an inner iteration that ended with continue, since
                // continue bypasses the inner check.
                if (suggestionCount >= MAX_CANDIDATE)
                {
                    return;
                }
            }
        }
    }

    /**
     * Tries predicted street candidates in score order, each through runSuggestionCommand against
     * GEOCODER. It returns at the first run whose returned count is positive.
     */
    private void suggestPredictedStreetCandidate(List<UnifiedSearchTermCandidate> predictCandidateList,
            RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowTimeoutException, SearchFlowException
    {
        int predictCount = 0;
        for (UnifiedSearchTermCandidate predictCandidate : predictCandidateList)
        {
            // No tag-type restriction is passed, and the prefix is built as non-exact.
            List<FieldTaggedQuery> fieldTaggedQueryList = createFieldTaggedQuery(predictCandidate, false, requestWrapper.getRequest(), contextWrapper.getContext(), null);
            Component targetComponent = Component.GEOCODER;
            for (FieldTaggedQuery fieldTaggedQuery : fieldTaggedQueryList)
            {
                int beforeRunHitCount = 0;
                // When admin tags are present, a new query over the same field tags is built with
                // false as its second argument and run. Otherwise the original query is marked
                // local and run.
                if (TaggedQueryHelper.containsAdmin(fieldTaggedQuery))
                {
                    /**
                     * if the tagged result has admin, city + admin address query need to be generated for fuzzy purpose.
                     */
                    FieldTaggedQuery andAddressQuery = new FieldTaggedQuery(fieldTaggedQuery.getFieldTagList(), false);
                    beforeRunHitCount = runSuggestionCommand(new TaggedStreetSuggestionCommand(andAddressQuery), requestWrapper, contextWrapper,
                            responseWrapper, targetComponent);
                }
                else
                {
                    fieldTaggedQuery.setLocal(true);
                    beforeRunHitCount = runSuggestionCommand(new TaggedStreetSuggestionCommand(fieldTaggedQuery), requestWrapper, contextWrapper,
                            responseWrapper, targetComponent);

                }
                if (beforeRunHitCount > 0)
                {
                    return;
                }
            }
            // Counts predicted candidates, including those whose query list was empty. With three
            // predictions and no hits, only the first two are tried.
            predictCount++;
            //two most possible prediction means "most likely to hit" for now, just return if reach that threshold;
            if (predictCount >= MAX_PREDICT_CANDIDATE)
            {
                return;
            }
        }
    }

    /**
     * Tries predicted place candidates against PLACES and returns at the first positive count.
     * Here the limit counts queries actually run, so a candidate that yields no query does not use
     * up a slot.
     */
    private void suggestPredictedPlaceCandidate(List<UnifiedSearchTermCandidate> predictCandidateList,
            RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowTimeoutException, SearchFlowException
    {
        int predictCount = 0;
        for (UnifiedSearchTermCandidate predictCandidate : predictCandidateList)
        {
            boolean isLocal = false;
            // The distance test decides the flag passed as exactMatchForPrefixTag when building
            // this candidate's query.
            if(isLocalPredictedPlace(requestWrapper.getRequest(),predictCandidate))
            {
                isLocal = true;
            }
            List<FieldTaggedQuery> fieldTaggedQueryList = createFieldTaggedQuery(predictCandidate, isLocal, requestWrapper.getRequest(), contextWrapper.getContext(), null);
            for (FieldTaggedQuery fieldTaggedQuery : fieldTaggedQueryList)
            {
                int beforeRunHitCount =
                        runSuggestionCommand(new TaggedPlaceSuggestionCommand(fieldTaggedQuery), requestWrapper, contextWrapper, responseWrapper,
                                Component.PLACES);
                if (beforeRunHitCount > 0)
                {
                    return;
                }
                predictCount++;
                //two most possible prediction means "most likely to hit" for now, just return if reach that threshold;
                if (predictCount >= MAX_PREDICT_CANDIDATE)
                {
                    return;
                }
            }
        }
    }

    /**
     * True when any predicted document lies within the nearby radius of the user position. The
     * display point is used, falling back to the navigation point when it is invalid. A null or
     * empty document list gives false.
     */
    private boolean isLocalPredictedPlace(SuggestionRequest request, UnifiedSearchTermCandidate predictCandidate)
    {
        List<Document> docList = predictCandidate.getPredictedDocumentList();
        GeoPoint origin = new GeoPoint(request.getUserLat(),request.getUserLon());
        if (CollectionUtils.isNotEmpty(docList))
        {
            for (Document document : docList)
            {
                GeoPoint destination = Doc2PoiHelper.getDisplayPoint(document, null);
                if (!destination.isValid())
                {
                    destination = Doc2PoiHelper.getNavgationPoint(document, null);
                }
                if (destination.isValid()
                        && GeoUtil.getDistance(destination.getLat(), destination.getLon(), origin.getLat(), origin.getLon())
                        <= PlaceRadiusConfig.NEARBY_MAX_RADIUS * 1000.0)
                {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Runs a fresh expander for each input candidate, with prefix expansion on and match
     * validation off. All expansions are concatenated without removing duplicates and sorted by
     * pattern score. An empty input gives an empty list.
     */
    public List<UnifiedSearchTermCandidate> expandSearchCandidate(List<UnifiedSearchTermCandidate> candidateList, QueryIdentifierContext context)
    {
        List<UnifiedSearchTermCandidate> suggestionOnlyCandidateList = new ArrayList<>();

        /**
         * Expand the prefix term of each candidate without validating the match.
         */
        for (UnifiedSearchTermCandidate candidate : candidateList)
        {
            SearchCandidateExpander searchCandidateExpander = new SearchCandidateExpander(candidate.getUserInput(),
                    candidate.getSearchTermList(), context);
            searchCandidateExpander.setExpandPrefix(true);
            searchCandidateExpander.setValidateMatch(false);
            suggestionOnlyCandidateList.addAll(searchCandidateExpander.expandCandidate());
        }
        Collections.sort(suggestionOnlyCandidateList, UnifiedSearchTermCandidate.PATTERN_COMPARATOR);
        return suggestionOnlyCandidateList;
    }


    private void suggestionPlace(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper, UnifiedSearchTermCandidate candidate, QueryIdentifierContext qiContext,
            boolean isLocal) throws SearchFlowTimeoutException, SearchFlowException
    {
        // A null type list leaves the prefix tag's types unrestricted beyond the exact-match and
        // admin rules in createFieldTaggedQuery.
        suggestionPlace(requestWrapper, contextWrapper, responseWrapper, candidate, qiContext, isLocal, null);
    }

    /**
     * Returns sorted street predictions, or an empty list when tryPredict rejects the candidate,
     * nothing is predicted, or an IOException is logged.
     */
    private List<UnifiedSearchTermCandidate> predictStreetSearchCandidate(UnifiedSearchTermCandidate expandedCandidate,
            QueryIdentifierContext qiContext)
    {
        if (tryPredict(expandedCandidate))
        {
            // The pop sits in finally, so the timer push is balanced even when prediction throws.
            STimer.push("predict street: " + expandedCandidate);
            List<UnifiedSearchTermCandidate> fullCandidateList = null;
            try
            {
                fullCandidateList = predictStreet(expandedCandidate, qiContext);
                if (CollectionUtils.isNotEmpty(fullCandidateList))
                {
                    Collections.sort(fullCandidateList, UnifiedSearchTermCandidate.PATTERN_COMPARATOR);
                    return fullCandidateList;
                }
            }
            catch (IOException e)
            {
                SLog.logger.error(e.getMessage());
            }
            finally
            {
                STimer.pop();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Like the street variant, but duplicates are removed before sorting and no timer is pushed.
     */
    private List<UnifiedSearchTermCandidate> predictPlaceSearchCandidate(UnifiedSearchTermCandidate expandedCandidate, QueryIdentifierContext qiContext)
    {
        if (tryPredict(expandedCandidate))
        {
            List<UnifiedSearchTermCandidate> fullCandidateList = null;
            try
            {
                fullCandidateList = predictPlace(expandedCandidate, qiContext);
                // Runs before the empty check. predictPlace's empty result is an empty list, so
                // the iterator never reaches remove on it.
                dedupPredictedCandidates(fullCandidateList);
                if (CollectionUtils.isNotEmpty(fullCandidateList))
                {
                    Collections.sort(fullCandidateList, UnifiedSearchTermCandidate.PATTERN_COMPARATOR);
                    return fullCandidateList;
                }
            }
            catch (IOException e)
            {
                SLog.logger.error(e.getMessage());
            }
        }
        return Collections.emptyList();
    }

    /**
     * Remove duplicates from the predicted list
     * @param fullCandidateList
     */
    private void  dedupPredictedCandidates(List<UnifiedSearchTermCandidate> fullCandidateList)
    {
        // Keeps the first occurrence of each candidate, as judged by its equals and hashCode, and
        // preserves order. For example A, B, A becomes A, B.
        Set<UnifiedSearchTermCandidate> subSet = new HashSet<>();
        Iterator<UnifiedSearchTermCandidate> iterator = fullCandidateList.iterator();
        while(iterator.hasNext())
        {
            UnifiedSearchTermCandidate candidate = iterator.next();
            if(subSet.contains(candidate))
            {
                iterator.remove();
                continue;
            }
            subSet.add(candidate);
        }
    }


    private boolean isGoodPlaceCandidate(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper, UnifiedSearchTermCandidate expandedCandidate, boolean exactMatch)
    {
        // Once any result exists, only exact-match candidates with an end term longer than 2
        // characters and a score above 0.9 pass. Example: end term "sta" scoring 0.95 passes this
        // rule.
        if (SuggestionCommandPolicyHelper.containsResult(contextWrapper.getContext()))
        {
            if (!exactMatch || expandedCandidate.getEndTerm().getTerm().length() <= 2 || expandedCandidate.getPatternScore() <= 0.9)
            {
                return false;
            }
        }
        // Once PLACES results exist, the score must also reach 1.0, so the 0.95 candidate above
        // would be rejected here.
        if (SuggestionCommandPolicyHelper.containsResult(contextWrapper.getContext(), Component.PLACES))
        {
            if (expandedCandidate.getPatternScore()<1.0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @param exactMatch Prefix except endTerm
     */
    private void suggestionPlace(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper, UnifiedSearchTermCandidate expandedCandidate, QueryIdentifierContext qiContext,
            boolean exactMatch, List<TagType> tagTypes) throws SearchFlowTimeoutException, SearchFlowException
    {
        //ignore place search when some result already exists
        if (!isGoodPlaceCandidate(requestWrapper, contextWrapper, responseWrapper, expandedCandidate, exactMatch))
        {
            return;
        }
        // Builds at most one tagged query. An empty list, when no expansion type survives, runs
        // nothing.
        List<FieldTaggedQuery> placeTaggedQueryList = createFieldTaggedQuery(expandedCandidate, exactMatch, requestWrapper.getRequest(), contextWrapper.getContext(), tagTypes);
        for (FieldTaggedQuery taggedQuery : placeTaggedQueryList)
        {
            new TaggedPlaceSuggestionCommand(taggedQuery).execute(requestWrapper, contextWrapper, responseWrapper);
        }
    }

    private void suggestionAdmin(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper, UnifiedSearchTermCandidate expandedCandidate, QueryIdentifierContext qiContext,
            List<TagType> tagTypes) throws SearchFlowTimeoutException, SearchFlowException
    {
        // May return several queries, for example zip-based city queries plus the base admin
        // query. Each is executed directly, with no good-candidate gate.
        List<FieldTaggedQuery> placeTaggedQueryList = createAdminFieldTaggedQuery(expandedCandidate, requestWrapper.getRequest(), contextWrapper.getContext(), tagTypes);
        for (FieldTaggedQuery taggedQuery : placeTaggedQueryList)
        {
            new TaggedAdminSuggestionCommand(taggedQuery).execute(requestWrapper, contextWrapper, responseWrapper);
        }
    }

    private boolean tryPredict(UnifiedSearchTermCandidate expandedCandidate)
    {
        // Prediction needs a prefix end term. A numeric end term of two or more digits, such as
        // "12", is rejected, while "1" passes.
        if (!expandedCandidate.getEndTerm().isPrefix())
        {
            return false;
        }

        if (StringUtils.isNumeric(expandedCandidate.getEndTerm().getTerm()) && expandedCandidate.getEndTerm().getTerm().length() >= 2)
        {
            return false;
        }

        // Example: terms "pizza", "new" are rejected, since the end term is over 2 characters and
        // there are only two terms. "pizza", "ne" or "pizza", "in", "new" pass.
        if (expandedCandidate.getEndTerm().getTerm().length() > 2 && expandedCandidate.getSearchTermList().size() < 3)
        {
            return false;
        }

        return true;
    }

    private boolean isGoodStreetCandidate(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper, UnifiedSearchTermCandidate expandedCandidate, boolean exactMatch)
    {
        // Same rules as isGoodPlaceCandidate, with GEOCODER in place of PLACES for the component
        // check.
        if (SuggestionCommandPolicyHelper.containsResult(contextWrapper.getContext()))
        {
            if (!exactMatch || expandedCandidate.getEndTerm().getTerm().length() <= 2 || expandedCandidate.getPatternScore() <= 0.9)
            {
                return false;
            }
        }
        if (SuggestionCommandPolicyHelper.containsResult(contextWrapper.getContext(), Component.GEOCODER))
        {
            if (expandedCandidate.getPatternScore() < 1.0)
            {
                return false;
            }
        }
        return true;
    }

    private void suggestionStreet(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper, UnifiedSearchTermCandidate expandedCandidate, QueryIdentifierContext qiContext,
            boolean isLocal) throws SearchFlowTimeoutException, SearchFlowException
    {
        // A null type list skips the tag-type refinement step.
        suggestionStreet(requestWrapper, contextWrapper, responseWrapper, expandedCandidate, qiContext, isLocal, null);
    }


    /**
     * The isLocal flag is used both as the exact-match flag of the gate and as
     * exactMatchForPrefixTag for the query, so false here means a non-exact prefix that the gate
     * rejects once any result exists.
     */
    private void suggestionStreet(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper, UnifiedSearchTermCandidate expandedCandidate, QueryIdentifierContext qiContext,
            boolean isLocal, List<TagType> tagTypes) throws SearchFlowTimeoutException, SearchFlowException
    {
        //ignore geo search when some result already exists
        if (!isGoodStreetCandidate(requestWrapper, contextWrapper, responseWrapper, expandedCandidate, isLocal))
        {
            return;
        }
        List<FieldTaggedQuery> streetTaggedQueryList = createFieldTaggedQuery(expandedCandidate, isLocal, requestWrapper.getRequest(), contextWrapper.getContext(), tagTypes);
        for (FieldTaggedQuery taggedQuery : streetTaggedQueryList)
        {
            new TaggedStreetSuggestionCommand(taggedQuery).execute(requestWrapper, contextWrapper, responseWrapper);
        }
    }


    private List<UnifiedSearchTermCandidate> predictStreet(UnifiedSearchTermCandidate expandCandidate, QueryIdentifierContext qiContext)
            throws IOException
    {
        // A new predictor is created per call. The result is copied into an ArrayList so callers
        // can sort it and remove items from it.
        Collection<UnifiedSearchTermCandidate> result = new ContextualStreetQueryPredictor().contextualPredict(expandCandidate, qiContext);
        if (CollectionUtils.isNotEmpty(result))
        {
            return new ArrayList<>(result);
        }
        return Collections.emptyList();
    }

    private List<UnifiedSearchTermCandidate> predictPlace(UnifiedSearchTermCandidate expandCandidate, QueryIdentifierContext qiContext)
            throws IOException
    {
        // Same as predictStreet, using the place predictor. A null or empty result gives an empty
        // list.
        Collection<UnifiedSearchTermCandidate> result = new ContextualPlaceQueryPredictor().contextualPredict(expandCandidate, qiContext);
        if (CollectionUtils.isNotEmpty(result))
        {
            return new ArrayList<>(result);
        }
        return Collections.emptyList();
    }

    /**
     * True only when some tag has type BRAND. An empty tag list gives false.
     */
    private boolean isPlaceCandidate(UnifiedSearchTermCandidate expandCandidate)
    {
        //We are trying to check brand here so only consider brand
        List<Tag> tagList = expandCandidate.getTagList();
        for (Tag tag : tagList)
        {
            TagType type = tag.getType();
            if (type == TagType.BRAND)
            {
                return true;
            }
        }
        return false;
    }

    private boolean isStreetCandidate(UnifiedSearchTermCandidate expandCandidate)
    {
        // The street decision rests entirely on StreetTaggingValidator.accept.
        if (StreetTaggingValidator.accept(expandCandidate))
        {
            return true;
        }
        return false;
    }

    /**
     * Check whether the end term has no role or the candidate contains an admin tag
     */
    private boolean hasAdmin(UnifiedSearchTermCandidate expandCandidate)
    {
        // A role-less end term counts as admin even with no admin tag, so such street candidates
        // still get the non-exact street query.
        if (!expandCandidate.getEndTerm().hasRole())
        {
            return true;
        }
        for (Tag tag : expandCandidate.getTagList())
        {
            if (tag.getType().isAdmin())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Create a tagged query from the candidate's tags. The prefix tag is restricted to the tag types its expansions can take.
     */
    private List<FieldTaggedQuery> createFieldTaggedQuery(UnifiedSearchTermCandidate expandedCandidate, boolean exactMatchForPrefixTag,
            SuggestionRequest request, SuggestionContext context, List<TagType> tagTypes)
    {
        // Each candidate tag becomes one non-AND field tag. The query uses the prefix tag,
        // restricted to the tag types that validated expansions of the end term can take.
        List<Tag> tagList = expandedCandidate.getTagList();
        List<FieldTag> fieldTagList = new ArrayList<>();
        Tag prefixTag = null;
        boolean hasAdmin = false;
        for (int i = 0; i < tagList.size(); i++)
        {
            Tag tag = tagList.get(i);
            if (tag.isPrefix())
            {
                // The prefix tag is copied, so setTagTypeCandidates below changes the copy rather
                // than the candidate's own tag object. If several tags are prefixes, the last one
                // is kept.
                tag = new Tag(tag);
                tag.setPrefix(true);
                prefixTag = tag;
            }
            fieldTagList.add(new FieldTag(tag, false));
            if (tag.getType().isAdmin())
            {
                hasAdmin = true;
            }
        }

        UnifiedSearchTerm endTerm = expandedCandidate.getSearchTermList().get(expandedCandidate.getSearchTermList().size() - 1);
        // Expansion happens only for a prefix tag whose end term has no role. Otherwise one query
        // is returned with the tags as-is.
        if (prefixTag != null && !endTerm.hasRole())
        {
            //Expand prefix term
            //Ex: 105 south bos -> 105 south boston/boston harbor/harbor island
            Set<TagType> intermediateTagSet = new LinkedHashSet<>();
            SearchCandidateExpander searchCandidateExpander = new SearchCandidateExpander(expandedCandidate.getUserInput(),
                    expandedCandidate.getSearchTermList(), context.getQueryIdentifierContext());
            searchCandidateExpander.setExpandPrefix(true);
            searchCandidateExpander.setValidateMatch(true);
            List<UnifiedSearchTermCandidate> list = searchCandidateExpander.expandCandidate();

            if (CollectionUtils.isNotEmpty(list))
            {
                for (UnifiedSearchTermCandidate unifiedSearchTermCandidate : list)
                {
                    UnifiedSearchTerm term = unifiedSearchTermCandidate.getSearchTermList().get(unifiedSearchTermCandidate.getSearchTermList().size()
                            - 1);
                    // With an exact prefix or an admin tag present, any of the seven listed types
                    // is kept. Otherwise only admin types are kept, so an expansion assigned
                    // STREET is dropped in a non-exact, admin-free query.
                    if (exactMatchForPrefixTag || hasAdmin)
                    {
                        if (term.getAssignedTag() != null && ALL_TYPE_LIST.contains(term.getAssignedTag().getTagType()))
                        {
                            intermediateTagSet.add(term.getAssignedTag().getTagType());
                        }
                    }
                    else
                    {
                        if (term.getAssignedTag() != null && ADMIN_TYPE_LIST.contains(term.getAssignedTag().getTagType()))
                        {
                            intermediateTagSet.add(term.getAssignedTag().getTagType());
                        }
                    }
                }
                // Example: with types CITY, STREET and STATE and a second-to-last tag of STATE, a
                // one-character prefix keeps CITY and STATE. This step reads the second-to-last
                // tag, so it needs at least two tags.
                if (expandedCandidate.getSearchTermList().get(expandedCandidate.getSearchTermList().size() - 1).getTerm().length() <= 1)
                {
                    //Short prefix term, keep only city and the type of the previous tag
                    List<TagType> filteredTags = new ArrayList<>();
                    if (intermediateTagSet.contains(TagType.CITY))
                    {
                        filteredTags.add(TagType.CITY);
                    }
                    Tag shortPrefixEndTerm = tagList.get(tagList.size() - 2);
                    if (shortPrefixEndTerm != null && intermediateTagSet.contains(shortPrefixEndTerm.getType()))
                    {
                        filteredTags.add(shortPrefixEndTerm.getType());
                    }
                    intermediateTagSet = new LinkedHashSet<>(filteredTags);
                }
            }
            // Intersects with the requested types while keeping the set's order. For example CITY,
            // STREET with STREET_TYPE_LIST leaves STREET.
            if (CollectionUtils.isNotEmpty(tagTypes))
            {
                LinkedHashSet<TagType> refineTagSet = new LinkedHashSet<>();
                for (TagType tagType : intermediateTagSet)
                {
                    if (tagTypes.contains(tagType))
                    {
                        refineTagSet.add(tagType);
                    }
                }
                intermediateTagSet = refineTagSet;
            }
            // With no usable type the caller gets no query at all, rather than an unrestricted
            // prefix query.
            if (intermediateTagSet.isEmpty())
            {
                return Collections.emptyList();
            }
            else
            {
                prefixTag.setTagTypeCandidates(new ArrayList<>(intermediateTagSet));
            }
        }
        // The exact-match flag is passed on to the query itself. The list always holds exactly one
        // query here.
        FieldTaggedQuery taggedQuery = new FieldTaggedQuery(fieldTagList,exactMatchForPrefixTag);
        return Arrays.asList(taggedQuery);
    }

    /**
     * handle single admin query case as solr cannot handle zip from lucene query
     *
     * @param unifiedSearchTermCandidate
     * @return
     */
    private FieldTaggedQuery createZipFieldTaggedQuery(UnifiedSearchTermCandidate unifiedSearchTermCandidate)
    {
        // CITY tags become AND tags and all others do not, and the query is marked non-local. It
        // is only built for expansions whose end term contains CITY when a postal code is present.
        List<FieldTag> fieldTagList = new ArrayList<>();
        for (Tag tag : unifiedSearchTermCandidate.getTagList())
        {
            if (tag.getType() == TagType.CITY)
            {
                // handle single admin query case as solr cannot handle zip from lucene query, use city query can
                // achieve
                // similar result
                // we think city search can handle query like 60302 because that query tagged as
                // "city locality county postalcode" in onboard data.
                fieldTagList.add(new FieldTag(tag, true));
            }
            else
            {
                fieldTagList.add(new FieldTag(tag, false));
            }
        }
        FieldTaggedQuery zipQuery = new FieldTaggedQuery(fieldTagList);
        zipQuery.setLocal(false);
        return zipQuery;
    }

    /**
     * Create admin tagged queries. When a postal code is present, city roles are merged and city tags are built as AND tags.
     *
     * @param expandedCandidate
     * @return
     */
    private List<FieldTaggedQuery> createAdminFieldTaggedQuery(UnifiedSearchTermCandidate expandedCandidate,
            SuggestionRequest request, SuggestionContext context, List<TagType> tagTypes)
    {
        // Builds admin queries, all marked non-local. When a postal code is present, the
        // candidate's city roles are merged and CITY tags become AND tags.
        List<Tag> tagList = expandedCandidate.getTagList();
        List<FieldTag> fieldTagList = new ArrayList<>();
        Tag prefixTag = null;
        boolean hasZip = false;
        //check zip existence firstly
        for (int i = 0; i < tagList.size(); i++)
        {
            Tag tag = tagList.get(i);
            if (tag.getType() == TagType.POSTALCODE)
            {
                // Presence of a zip is decided before merging, and it drives both the merge and
                // the AND flag.
                hasZip = true;
            }
        }
        //if there is zip, merge the city role
        if (hasZip)
        {
            expandedCandidate = TaggedQueryHelper.mergeCityRole(expandedCandidate);
            // Later steps use the merged candidate's tags and search terms.
            tagList = expandedCandidate.getTagList();
        }

        for (int i = 0; i < tagList.size(); i++)
        {
            Tag tag = tagList.get(i);
            if (tag.isPrefix())
            {
                tag = new Tag(tag);
                tag.setPrefix(true);
                prefixTag = tag;
            }
            //if there is zip, city tags become AND tags
            boolean isAnd = false;
            // Without a postal code every tag is non-AND, matching createFieldTaggedQuery.
            if (hasZip && tag.getType() == TagType.CITY)
            {
                isAnd = true;
            }
            fieldTagList.add(new FieldTag(tag, isAnd));
        }

        UnifiedSearchTerm endTerm = expandedCandidate.getSearchTermList().get(expandedCandidate.getSearchTermList().size() - 1);
        List<FieldTaggedQuery> resultFieldTaggedQueryList = new ArrayList<>();
        if (prefixTag != null && !endTerm.hasRole())
        {
            //Expand prefix term
            //Ex: 105 south bos -> 105 south boston/boston harbor/harbor island
            Set<TagType> intermediateTagSet = new LinkedHashSet<>();
            SearchCandidateExpander searchCandidateExpander = new SearchCandidateExpander(expandedCandidate.getUserInput(),
                    expandedCandidate.getSearchTermList(), context.getQueryIdentifierContext());
            searchCandidateExpander.setExpandPrefix(true);
            searchCandidateExpander.setValidateMatch(true);
            List<UnifiedSearchTermCandidate> list = searchCandidateExpander.expandCandidate();

            if (CollectionUtils.isEmpty(list))
            {
                // No validated expansion means no admin query is built for this candidate.
                return Collections.emptyList();
            }
            for (UnifiedSearchTermCandidate unifiedSearchTermCandidate : list)
            {
                UnifiedSearchTerm term = unifiedSearchTermCandidate.getSearchTermList().get(unifiedSearchTermCandidate.getSearchTermList().size()
                        - 1);
                // With a zip, city-containing expansions each add their own zip query and do not
                // add to the type set. So the result can hold zip queries even when the type set
                // ends up empty.
                if (UnifiedSearchTermHelper.containsType(term, TagType.CITY) && hasZip)
                {
                    FieldTaggedQuery zipQuery = createZipFieldTaggedQuery(TaggedQueryHelper.mergeCityRole(unifiedSearchTermCandidate));
                    resultFieldTaggedQueryList.add(zipQuery);
                }
                else if (term.getAssignedTag() != null && ADMIN_TYPE_LIST.contains(term.getAssignedTag().getTagType()))
                {
                    intermediateTagSet.add(term.getAssignedTag().getTagType());
                }
            }

            // Short-prefix filtering as in createFieldTaggedQuery. Here the second-to-last tag
            // comes from the possibly merged tag list.
            if (endTerm.getTerm().length() <= 1)
            {
                //Short prefix term, keep only city and the type of the previous tag
                List<TagType> filteredTags = new ArrayList<>();
                if (intermediateTagSet.contains(TagType.CITY))
                {
                    filteredTags.add(TagType.CITY);
                }
                Tag shortPrefixEndTerm = tagList.get(tagList.size() - 2);
                if (shortPrefixEndTerm != null && intermediateTagSet.contains(shortPrefixEndTerm.getType()))
                {
                    filteredTags.add(shortPrefixEndTerm.getType());
                }
                intermediateTagSet = new LinkedHashSet<>(filteredTags);
            }

            if (CollectionUtils.isNotEmpty(tagTypes))
            {
                LinkedHashSet<TagType> refineTagSet = new LinkedHashSet<>();
                for (TagType tagType : intermediateTagSet)
                {
                    if (tagTypes.contains(tagType))
                    {
                        refineTagSet.add(tagType);
                    }
                }
                intermediateTagSet = refineTagSet;
            }
            if (intermediateTagSet.isEmpty())
            {
                // Returns only the zip queries, which may be none, when no admin type is left for
                // the prefix.
                return resultFieldTaggedQueryList;
            }
            else
            {
                prefixTag.setTagTypeCandidates(new ArrayList<>(intermediateTagSet));
            }
            // The base admin query is added after any zip queries.
            FieldTaggedQuery taggedQuery = new FieldTaggedQuery(fieldTagList);
            taggedQuery.setLocal(false);
            resultFieldTaggedQueryList.add(taggedQuery);
            return resultFieldTaggedQueryList;
        }
        // No prefix expansion needed, so the merged or unmerged tags form a single non-local
        // query.
        FieldTaggedQuery taggedQuery = new FieldTaggedQuery(fieldTagList);
        taggedQuery.setLocal(false);
        return Arrays.asList(taggedQuery);
    }

    /**
     * Returns null. This command's output comes only from the sub-commands run in doExecute.
     */
    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        return null;
    }

    /**
     * No query of its own, since searching is delegated to the tagged sub-commands.
     */
    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws IOException, QueryBuildFaildException, ParseException
    {
        return null;
    }

    @Override
    protected TaskType getTaskType()
    {
        return null;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType()
    {
        return null;
    }

    @Override
    protected Component getComponent()
    {
        return null;
    }

    /**
     * Returns false, so caching is not skipped for this command.
     */
    @Override
    protected boolean shouldSkipCache()
    {
        return false;
    }

    /**
     * Returns a recall size of 0, since this command does no recall itself.
     */
    @Override
    protected int getRecallSize(SuggestionRequest suggestionRequest, SuggestionContext suggestContext)
    {
        return 0;
    }
}
