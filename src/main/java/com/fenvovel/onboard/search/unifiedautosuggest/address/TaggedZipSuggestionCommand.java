/*
 * Picks dictionary-based query-understanding candidates that read like an address ending in a
 * postal code, and turns each one into an admin suggestion sub-command.
 * getCommandsToRunInSequential filters the candidates with accept and orders the survivors with
 * UnifiedSearchTermCandidate.PATTERN_COMPARATOR. It then builds one TaggedAdminSuggestionCommand
 * per candidate from the FieldTaggedQuery that createFieldTaggedQuery returns. The list goes back
 * to the SearchFlowSequentialCommand base, and with no candidates it is empty. Every query built
 * here is marked non-local.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowSequentialCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQueryHelper;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.cqu.AdminTaggingValidator;
import com.fenvovel.query.knowledge.cqu.TagHelper;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermCandidate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TaggedZipSuggestionCommand extends SearchFlowSequentialCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {
    @Override
    public List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> getCommandsToRunInSequential(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper) {
        List<UnifiedSearchTermCandidate> candidates = contextWrapper.getContext().getDictBasedQueryUnderstanding().getCandidateList();
        if (CollectionUtils.isNotEmpty(candidates)) {
            List<SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>> commands = new ArrayList<>();
            List<UnifiedSearchTermCandidate> acceptList = new ArrayList<>();
            for (UnifiedSearchTermCandidate candidate : candidates) {
                // A candidate must pass accept and also carry a non-negative confidence, so a
                // confidence of -0.5 drops it even when its tags fit.
                if (accept(candidate)&&candidate.getConfidence()>=0.0){
                    acceptList.add(candidate);
                }
            }
            Collections.sort(acceptList,UnifiedSearchTermCandidate.PATTERN_COMPARATOR);
            for (UnifiedSearchTermCandidate candidate : acceptList) {
                FieldTaggedQuery fieldTaggedQuery = createFieldTaggedQuery(candidate);
                if (fieldTaggedQuery != null) {
                    commands.add(new TaggedAdminSuggestionCommand(fieldTaggedQuery));
                }
            }
            return commands;
        }else
            return Collections.emptyList();
    }

    private FieldTaggedQuery createFieldTaggedQuery(UnifiedSearchTermCandidate candidate) {
        List<Tag> tagList=candidate.getTagList();
        // The tags come from the candidate after TaggedQueryHelper.mergeRole has processed it, not
        // from the candidate's raw tag list.
        tagList= TaggedQueryHelper.mergeRole(candidate).getTagList();
        List<FieldTag> fieldTags=new ArrayList<>();
        for (Tag tag : tagList) {
            // Only CITY tags are wrapped with the flag set to true; every other tag gets false.
            if (tag.getType()== Tag.TagType.CITY){
                fieldTags.add(new FieldTag(tag,true));
            }else if (tag.isPrefix()&&tag.isUnknown()){
                tag.setType(Tag.TagType.POSTALCODE);
                fieldTags.add(new FieldTag(tag,false));
            }else {
                fieldTags.add(new FieldTag(tag,false));
            }
        }
        FieldTaggedQuery fieldTaggedQuery=new FieldTaggedQuery(fieldTags);
        fieldTaggedQuery.setLocal(false);
        return fieldTaggedQuery;
    }

    /**
     * Requires AdminTaggingValidator approval and at least two tags, then judges by the last tag.
     * It passes when that tag is typed POSTALCODE, when its name is all digits, or when it is
     * known, the pattern score is at least 1.0 and TagHelper.hasMultipleType holds. For example, a
     * last tag named "10115" passes on the digit rule, while an unknown "10115a" of another type
     * fails all three.
     */
    private boolean accept(UnifiedSearchTermCandidate candidate) {
        if (!AdminTaggingValidator.accept(candidate)){
            return false;
        }
        final List<Tag> tagList=candidate.getTagList();
        // Because of this check, a candidate made of a single tag, such as a bare postal code,
        // never becomes a command here.
        if (tagList.size()<=1)
            return false;
        Tag lastTag=tagList.get(tagList.size()-1);
        if (lastTag.getType()== Tag.TagType.POSTALCODE){
           return true;
        }else if (StringUtils.isNumeric(lastTag.getName())){
            return true;
        }else if (!lastTag.isUnknown()&&candidate.getPatternScore()>=1.0
                && TagHelper.hasMultipleType(tagList)){
            return true;
        }else {
            return false;
        }
    }
}
