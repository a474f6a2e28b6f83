/*
 * Builds door-level suggestions for requests whose intent is STREET. Each candidate string (the
 * alternate query strings, or the street when there are none) is written into the request's
 * street, turned into a query by the inherited getQuery, and run against the searcher of every
 * index area. Hits are geocoded into addresses, turned into suggestions, tagged with a task type,
 * and collected in order of candidate, then area. The merged list replaces the context's
 * suggestions. The request is changed along the way: its street ends up holding the last candidate
 * tried, and its alternate list may gain the street.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.search.autosuggest.commands.multibox.util.MultiboxIndexAreaUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest.MultiboxTypeEnum;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TimeLimitingCollector;

public class MultiboxDoorSuggestionCommand extends AbstractMultiboxStreetSuggestionCommand {

    public MultiboxDoorSuggestionCommand(Collection<MultiboxTypeEnum> multiboxTypes) {
        super(multiboxTypes);
    }

    /**
     * Runs only when the intent equals STREET; a null or different intent skips the command.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<MultiboxSuggestionRequest> request,
        ContextWrapper<MultiboxSuggestionContext> context,
        ResponseWrapper<MultiboxSuggestionResponse> response) {
        Intent intent = request.getRequest().getIntent();
        if (null != intent && Intent.STREET.equals(intent)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void doExecute(RequestWrapper<MultiboxSuggestionRequest> request,
        ContextWrapper<MultiboxSuggestionContext> context,
        ResponseWrapper<MultiboxSuggestionResponse> response)
            throws SearchFlowException {
        try {
            MultiboxSuggestionRequest req = request.getRequest();
            // Returning here also skips the write at the end, so the context's suggestions stay as
            // they were.
            if (req.isValidateOnly()) {
                return;
            }
            List<Suggestion> suggestions = new ArrayList<>();
            List<IndexArea> indexAreas = MultiboxIndexAreaUtil
                .getIndexAreas(request, context, response);

            // Fall back to the street itself when there are no alternate query strings
            if (CollectionUtils.isEmpty(req.getAlternateQueryStrings())) {
                // Appends to the request's own list so the loop below has at least one candidate;
                // the request keeps this entry afterwards.
                req.getAlternateQueryStrings().add(req.getStreet());
            }

            // check for alternate query strings
            Iterator<String> queryIt = req.getAlternateQueryStrings().iterator();

            // The loop stops at the first of three limits: end of the list, MAX_SUGGESTION_CNT
            // reached, or CNT_WORD_CANDIDATES candidates tried. The suggestion cap is checked only
            // before each candidate, so all results of one candidate across every area are kept
            // even if they pass it. The index i and the iterator advance together.
            for (int i = 0; i < req.getAlternateQueryStrings().size() && suggestions.size() < MAX_SUGGESTION_CNT && i < CNT_WORD_CANDIDATES; i++) {
                String curQuery = queryIt.next();

                // Set correct query string
                request.getRequest().setStreet(curQuery);

                // Must follow setStreet, because the query is built from the street currently on
                // the request.
                Query query = getQuery(request, context, response);

                // With no index areas the method returns before setting suggestions, leaving the
                // context unchanged.
                if (indexAreas == null || indexAreas.isEmpty()) {
                    return;
                }

                for (IndexArea ia : indexAreas) {
                    IndexSearcher searcher = AreaStreetSearcher.getSearcher(ia);

                    // Areas without a searcher are skipped rather than failing the whole request.
                    if (searcher == null) {
                        continue;
                    }

                    // Every push is paired with a pop in a finally block, so the trace stack stays
                    // balanced when the search or retrieval throws.
                    STimer.push("Multibox search for index path =" + ia.getIndexPath()
                        + " and word:" + curQuery);
                    List list;
                    try {
                        // A search running past the auto-suggest timeout surfaces as
                        // TimeExceededException and is wrapped below.
                        list = runQuery(searcher, query,
                            getRecallSize(request.getRequest()),
                            getAutoSuggestTimeOut(request));
                    } finally {
                        STimer.pop();
                    }

                    STimer.push("Multibox retrieval for word: " + curQuery);
                    try {
                    // Empty or null hit lists skip geocoding, and nothing is added for this area.
                    if (!CollectionUtils.isEmpty(list)) {
                        // retrieve address information from index
                        List addrList = getGeocodedAddresses(ia, request
                            .getRequest(), context.getContext(), list);

                        // generate suggestions
                        List<Suggestion> curSuggestions = generateSuggestion(request.getRequest(),
                            context.getContext(), addrList);
                        setTaskType(curSuggestions);
                        // Suggestions accumulate across candidates and areas without
                        // de-duplication.
                        suggestions.addAll(curSuggestions);
                    }
                    } finally {
                    STimer.pop();
                    }
                }
            }

            // Replaces, rather than merges with, whatever suggestions the context already held.
            context.getContext().setSuggestions(suggestions);
        } catch (TimeLimitingCollector.TimeExceededException e) {
            // Both catch branches wrap the cause and its message the same way.
            throw new SearchFlowException(e, e.getMessage());
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.MULTIBOX_DOOR;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<MultiboxSuggestionRequest> request,
        ContextWrapper<MultiboxSuggestionContext> context,
        ResponseWrapper<MultiboxSuggestionResponse> response) {

        // The parent's decision wins; the door check below only adds a further reason to skip.
        boolean skip = super.isSkipSearch(request, context, response);
        if (skip) {
            return skip;
        }

        MultiboxSuggestionRequest req = request.getRequest();

        String houseNo = null;
        if (req != null) {
            houseNo = req.getDoor();
        }
        // Skips only when the door is exactly "0"; a null request or door compares unequal and
        // does not skip, and "00" is not skipped either.
        return StringUtils.equals(NumberUtils.INTEGER_ZERO.toString(), houseNo);
    }

}
