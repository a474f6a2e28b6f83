/*
 * Builds brand suggestions for the query left after the admin-area words are removed. It first
 * runs one brand prefix search within the place index areas around the context's admin area. It
 * then runs one more search for each weak, non-premium tagged candidate whose admin area has a
 * blank build-up, using that candidate's own query and area. Documents from all searches go into
 * one set, are converted to place suggestions and are stored in the context under ADMIN_BRAND.
 * Whether the command runs at all is left to the policy object.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import org.apache.lucene.document.Document;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaggedCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AdminBrandSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    public AdminBrandSuggestionCommand(POISearcher poiSearcher) {
        super(poiSearcher);
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.ADMIN_BRAND;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
        throws SearchFlowException {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        List<Suggestion> brandSuggestions = new ArrayList<Suggestion>();

        // Collects the documents from the main search and every candidate search, so they are
        // converted together in one pass at the end.
        Set<Document> favoriteBrandSet = new HashSet<Document>();

        try {
            // The brand prefix is matched against the query with its admin text already stripped,
            // not the raw user input.
            String queryAfterTagSelect = context.getQueryAfterRemoveAdmin();
            // The admin area, the user position and 80.0 select the index areas; the candidate
            // searches below use the same 80.0 value with their own admin area.
            List placeIndexAreas = SuggestionQueryHelper
                .getPlaceIndexAreas(context.getAdminArea(), request.getUserLat(), request.getUserLon(), 80.0);
            STimer.push("AdminBrandSuggestionCommand: Search brand");
            favoriteBrandSet.addAll(poiSearcher.suggestAdminBrandByPrefix(placeIndexAreas, queryAfterTagSelect, null,
                context.getAdminArea(), context.getLanguages(), ADMIN_RECALL_SIZE));
            STimer.pop();
            for (TaggedCandidates candidates : context.getTaggedCandidatesList()) {
                // Only non-premium weak candidates are searched, and only when their admin area
                // exists and has no build-up. A null admin area is caught by the check before it
                // is dereferenced.
                if (!candidates.isPreimum() && candidates.isWeakCandidates() && null != candidates.getAdminArea()
                    && StringUtils.isBlank(candidates.getAdminArea().getBuildUp())) {
                    STimer.push("AdminBrandSuggestionCommand: Search brand with candidates");
                    favoriteBrandSet.addAll(poiSearcher
                        .suggestAdminBrandByPrefix(SuggestionQueryHelper.getPlaceIndexAreas(candidates.getAdminArea(), request.getUserLat(), request.getUserLon(), 80.0), candidates.getCandidateQuery(), null,
                            candidates.getAdminArea(), context.getLanguages(), ADMIN_RECALL_SIZE));
                    STimer.pop();
                }
            }

            STimer.push("AdminBrandSuggestionCommand: Retrieve the results");
            // Conversion runs once on the merged set, so how many brand suggestions come out
            // depends on everything recalled above.
            brandSuggestions.addAll(retrievePlacesSuggestions(request, favoriteBrandSet));
            STimer.pop();
            // Stored even when empty, so later steps can still read an ADMIN_BRAND entry.
            context.putSuggestionsForTaskType(getTaskType(), brandSuggestions);
        } catch (Exception e) {
            // Every exception is rethrown as a SearchFlowException, including runtime ones from
            // the searchers, with the original as its cause.
            throw new SearchFlowException(e, e.getMessage());
        }

    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        // The policy answers whether to run, so its result is negated to mean skip.
        return !policy.runAdminBrandSuggestionCommand(context, request);
    }
}
