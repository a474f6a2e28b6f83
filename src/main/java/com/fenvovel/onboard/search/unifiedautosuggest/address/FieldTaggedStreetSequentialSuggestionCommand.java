/*
 * Tries street suggestions built from tagged query candidates one at a time, stopping at the first
 * that yields results. When the address policy allows tagged multifield runs, it takes candidates
 * from the dictionary-based query understanding. It keeps multi-tag, street-like candidates with a
 * high pattern score and sorts them with the pattern comparator. Each kept candidate has its
 * street-like roles merged and becomes a field-tagged query, run by a
 * TaggedStreetSuggestionCommand under the geocoder component. Later candidates run only while
 * earlier ones return nothing.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.address.policy.GeocoderAddressSuggestionCommandPolicy;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQueryHelper;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.cqu.SearchCandidatePatternPriority;
import com.fenvovel.query.knowledge.cqu.TagHelper;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermCandidate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

/**
 * Create a sequential street suggestion command for unified tagger.
 */
public class FieldTaggedStreetSequentialSuggestionCommand extends AbstractSuggestionCommand
{
    /**
     * Tag types that createFieldTaggedQuery merges into the STREET role.
     */
    private static final List<TagType> STREET_TAGTYPE_LIST = Arrays
            .asList(new TagType[] { TagType.STREET, TagType.STREETTYPE, TagType.UNKNOWN });

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> inputWrapper, ContextWrapper<SuggestionContext> context,
            ResponseWrapper<SuggestionResponse> outputWrapper) throws SearchFlowException
    {
        SuggestionContext suggestionContext = context.getContext();
        SuggestionRequest request = inputWrapper.getRequest();

        GeocoderAddressSuggestionCommandPolicy policy = new GeocoderAddressSuggestionCommandPolicy();
        // The policy check comes first; when it declines, no candidate is examined and nothing is
        // added to the response.
        if (!policy.runTaggedDoorMultifield(request, suggestionContext))
        {
            return;
        }

        List<UnifiedSearchTermCandidate> candidates = suggestionContext.getDictBasedQueryUnderstanding().getCandidateList();
        if (CollectionUtils.isNotEmpty(candidates))
        {
            List<UnifiedSearchTermCandidate> acceptedCandidates = new ArrayList<>();
            for (UnifiedSearchTermCandidate candidate : candidates)
            {
                if (accept(candidate))
                {
                    acceptedCandidates.add(candidate);
                }
            }
            // Candidates run in pattern-comparator order, so the first one in that order with any
            // result wins and the rest never run.
            Collections.sort(acceptedCandidates, UnifiedSearchTermCandidate.PATTERN_COMPARATOR);
            for (UnifiedSearchTermCandidate candidate : acceptedCandidates)
            {
                FieldTaggedQuery taggedQuery = createFieldTaggedQuery(candidate, suggestionContext);
                // A candidate whose merged tag list is invalid yields null and is skipped without
                // running a command.
                if (taggedQuery != null)
                {
                    TaggedStreetSuggestionCommand command =
                            new TaggedStreetSuggestionCommand(taggedQuery);
                    int resultSize = runSuggestionCommand(command, inputWrapper, context,
                            outputWrapper, Component.GEOCODER);
                    if (resultSize > 0)
                    {
                        return;
                    }
                }
            }

        }
    }

    private FieldTaggedQuery createFieldTaggedQuery(UnifiedSearchTermCandidate candidate,
            SuggestionContext context)
    {
        // Street-like roles are merged into STREET first, then the general merge runs; validity is
        // checked on the merged list.
        candidate = TaggedQueryHelper.mergeRole(candidate, STREET_TAGTYPE_LIST, TagType.STREET);
        candidate = TaggedQueryHelper.mergeRole(candidate);
        if (!SearchCandidatePatternPriority.isValidTagList(candidate.getTagList(),
                context.getQueryIdentifierContext()))
        {
            return null;
        }

        List<Tag> tagList = candidate.getTagList();
        List<FieldTag> fields = new ArrayList<>();
        boolean hasAdmin = false;
        // Every tag becomes a field tag with the flag set to true. The query's second argument is
        // true only when no tag is an admin type: street plus street type gives true, and any
        // admin tag gives false.
        for (int i = 0; i < tagList.size(); i++)
        {
            Tag tag = tagList.get(i);
            fields.add(new FieldTag(tag, true));
            if (tag.getType().isAdmin())
            {
                hasAdmin = true;
            }
        }
        return new FieldTaggedQuery(fields, !hasAdmin);
    }

    /**
     * Accepts a candidate only when it has at least two tags, no BRAND tag, several tag types, a
     * street, street-type or unknown tag, and a pattern score strictly above 0.90. A score of
     * exactly 0.90 fails.
     */
    private boolean accept(UnifiedSearchTermCandidate candidate)
    {
        List<Tag> tagList = candidate.getTagList();
        if (tagList.size() <= 1)
        {
            return false;
        }
        for (Tag tag : candidate.getTagList())
        {
            if (tag.getType() == TagType.BRAND)
            {
                return false;
            }
        }

        boolean hasStreet = false;
        boolean hasUnknown = false;
        // The scan stops at the first street or street type, so an UNKNOWN after it is not
        // recorded; the outcome is the same because either flag suffices.
        for (Tag tag : candidate.getTagList())
        {
            if (tag.getType() == TagType.STREET || tag.getType() == TagType.STREETTYPE)
            {
                hasStreet = true;
                break;
            }
            else if (tag.getType() == TagType.UNKNOWN)
            {
                hasUnknown = true;
            }
        }

        if (TagHelper.hasMultipleType(tagList) && (hasStreet || hasUnknown)
                && candidate.getPatternScore() > 0.90)
        {
            return true;
        }
        return false;
    }

    /**
     * Results come from the child commands run in doExecute; this override and those below return
     * null, false or 0.
     */
    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> inputWrapper,
            ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> outputWrapper)
            throws SearchFlowException
    {
        return null;
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> request,
            ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response)
            throws IOException, QueryBuildFaildException, ParseException
    {
        return null;
    }

    @Override
    protected TaskType getTaskType()
    {
        return null;
    }

    @Override
    protected Component getComponent()
    {
        return null;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType()
    {
        return null;
    }

    @Override
    protected boolean shouldSkipCache()
    {
        return false;
    }

    @Override
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context)
    {
        return 0;
    }

}
