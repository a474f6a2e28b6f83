/*
 * Builds the ordered list of street suggestion sub-commands for queries whose dictionary-based
 * understanding yields candidates with a door tag at one end and only street, street-type or city
 * tags elsewhere. A policy check gates everything. After it passes, candidates from the context
 * are filtered by accept, sorted with the pattern comparator, and each one becomes a field-tagged
 * query wrapped in a TaggedStreetSuggestionCommand. When a query carries an admin-type tag, a
 * second command is added right after it, built from the same tag list with the flag argument
 * false, so both variants run in sequence.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowSequentialCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.unifiedautosuggest.address.policy.GeocoderAddressSuggestionCommandPolicy;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.cqu.StreetTaggingValidator;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermCandidate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Handles queries with a door number before or after the street, e.g.
 * "911 california street"
 */
public class TaggedStreetDoorSequentialSuggestionCommand
        extends
        SearchFlowSequentialCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {

    @Override
    public List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> getCommandsToRunInSequential(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper) {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        // If the policy refuses, no sub-commands are returned and the sequential parent runs
        // nothing for this request.
        if(!new GeocoderAddressSuggestionCommandPolicy().runTaggedDoorMultifield(request, context))
        {
            return Collections.emptyList();
        }
        List<UnifiedSearchTermCandidate> candidateList = context.getDictBasedQueryUnderstanding().getCandidateList();
        // A null or empty candidate list also yields an empty command list rather than null.
        if (CollectionUtils.isNotEmpty(candidateList)) {
            List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> taggedStreetDoorCommands = new ArrayList<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>>();
            List<UnifiedSearchTermCandidate> acceptCandidateList = new ArrayList<UnifiedSearchTermCandidate>();
            for (UnifiedSearchTermCandidate candidate : candidateList) {
                if (accept(candidate)) {
                    acceptCandidateList.add(candidate);
                }
            }
            // Sorting happens after filtering, and the sorted order fixes the order in which the
            // commands run.
            Collections.sort(acceptCandidateList, UnifiedSearchTermCandidate.PATTERN_COMPARATOR);
            for (UnifiedSearchTermCandidate candidate : acceptCandidateList) {
                FieldTaggedQuery query = createFieldTaggedQuery(candidate);
                taggedStreetDoorCommands
                        .add(new TaggedStreetSuggestionCommand(query));
                // Example: for tags DOOR, STREET, CITY where some tag type reports isAdmin, two
                // commands are queued: the original query first, then the copy built with false.
                if (containsAdmin(query)) {
                    FieldTaggedQuery fieldTaggedQuery =
                            new FieldTaggedQuery(query.getFieldTagList(), false);
                    taggedStreetDoorCommands
                            .add(new TaggedStreetSuggestionCommand(fieldTaggedQuery));
                }
            }
            return taggedStreetDoorCommands;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Accepts a candidate only if it passes StreetTaggingValidator, has at least two tags and has
     * DOOR at the last or first position with every other tag being STREET, STREETTYPE or CITY.
     * Example: [STREET, STREETTYPE, DOOR] passes through the first branch and [DOOR, STREET]
     * through the second, while [STREET, DOOR, STREET] fails. For [DOOR, STREET, DOOR] the
     * last-position branch is taken, finds DOOR at index 0 and rejects without trying the other
     * branch.
     */
    private boolean accept(UnifiedSearchTermCandidate candidate) {
        if (!StreetTaggingValidator.accept(candidate)) {
            return false;
        }
        List<Tag> tagList = candidate.getTagList();
        // A single tag cannot be a door-plus-street pattern, so lists of one tag, or none, are
        // rejected before indexing either end.
        if (tagList.size() <= 1) {
            return false;
        }
        if (tagList.get(tagList.size() - 1).getType() == Tag.TagType.DOOR) {
            for (int i = 0; i < tagList.size() - 1; i++) {
                if (tagList.get(i).getType() != Tag.TagType.STREET
                        && tagList.get(i).getType() != Tag.TagType.STREETTYPE
                        && tagList.get(i).getType() != Tag.TagType.CITY) {
                    return false;
                }
            }
            return true;
        } else if (tagList.get(0).getType() == Tag.TagType.DOOR) {
            for (int i = 1; i < tagList.size(); i++) {
                if (tagList.get(i).getType() != Tag.TagType.STREET
                        && tagList.get(i).getType() != Tag.TagType.STREETTYPE
                        && tagList.get(i).getType() != Tag.TagType.CITY) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Wraps each tag in order in a FieldTag built with false, so the query keeps the candidate's
     * tag order.
     */
    private FieldTaggedQuery createFieldTaggedQuery(UnifiedSearchTermCandidate candidate) {
        List<Tag> tagList = candidate.getTagList();
        List<FieldTag> fieldTagList = new ArrayList<FieldTag>();
        for (int i = 0; i < tagList.size(); i++) {
            Tag tag = tagList.get(i);
            fieldTagList.add(new FieldTag(tag, false));
        }
        return new FieldTaggedQuery(fieldTagList);
    }

    /**
     * Returns true at the first tag whose type reports isAdmin; an empty tag list gives false.
     */
    private boolean containsAdmin(FieldTaggedQuery query) {
        List<FieldTag> fieldTagList = query.getFieldTagList();
        for (FieldTag fieldTag : fieldTagList) {
            if (fieldTag.getTag().getType().isAdmin()) {
                return true;
            }
        }
        return false;
    }

}
