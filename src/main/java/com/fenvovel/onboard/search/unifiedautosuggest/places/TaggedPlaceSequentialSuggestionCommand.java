/*
 * Tries the dictionary-based query-understanding candidates as tagged place searches, one at a
 * time, and stops at the first that produces place suggestions. doExecute filters the context's
 * candidates through accept, sorts the accepted ones with PATTERN_COMPARATOR, and turns each into
 * a FieldTaggedQuery with createFieldTaggedQuery. Each query is run through a new
 * TaggedPlaceSuggestionCommand under Component.PLACES. The remaining overrides return fixed null,
 * false or zero values, and the search work happens in those nested commands.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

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
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQueryHelper;
import com.fenvovel.query.knowledge.Tag;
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

public abstract class TaggedPlaceSequentialSuggestionCommand extends AbstractSuggestionCommand {
   /**
    * Tag types that createFieldTaggedQuery folds into the BRAND role before validating a
    * candidate.
    */
   private static final List<Tag.TagType> BRAND_TAGTYPE_LIST = Arrays.asList(Tag.TagType.BRAND, Tag.TagType.STREETTYPE, Tag.TagType.UNKNOWN);
   @Override
   protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
      SuggestionContext context = contextWrapper.getContext();
      // A null or empty candidate list fails the isNotEmpty check, so nothing is run and the
      // response is left untouched.
      List<UnifiedSearchTermCandidate> candiatesList = context.getDictBasedQueryUnderstanding().getCandidateList();
      if (CollectionUtils.isNotEmpty(candiatesList)) {
         List<UnifiedSearchTermCandidate> acceptedList = new ArrayList<>();
         for (UnifiedSearchTermCandidate cand : candiatesList) {
            if (accept(cand)) {
               acceptedList.add(cand);
            }
         }
         // Sorting after filtering means the loop below tries accepted candidates in comparator
         // order, so an earlier candidate that yields results hides every later one.
         Collections.sort(acceptedList, UnifiedSearchTermCandidate.PATTERN_COMPARATOR);
         for (UnifiedSearchTermCandidate cand : acceptedList) {
            FieldTaggedQuery taggedQuery = this.createFieldTaggedQuery(cand, context);
            // A null query skips straight to the next candidate; a run reporting more than zero
            // results ends doExecute, while zero moves on.
            if (taggedQuery != null && runSuggestionCommand(new TaggedPlaceSuggestionCommand(taggedQuery), requestWrapper, contextWrapper, responseWrapper, Component.PLACES) > 0) {
               return;
            }
         }
      }
   }

   protected FieldTaggedQuery createFieldTaggedQuery(UnifiedSearchTermCandidate candidate, SuggestionContext context) {
      // The inner call merges BRAND, STREETTYPE and UNKNOWN tags into the BRAND role, and the
      // one-argument mergeRole is then applied to that result.
      UnifiedSearchTermCandidate curCand = TaggedQueryHelper.mergeRole(TaggedQueryHelper.mergeRole(candidate, TaggedPlaceSequentialSuggestionCommand.BRAND_TAGTYPE_LIST, Tag.TagType.BRAND));
      // Candidates whose merged tag list is not valid for the query identifier context produce no
      // query.
      if (!SearchCandidatePatternPriority.isValidTagList(curCand.getTagList(), context.getQueryIdentifierContext())) {
         return null;
      }
      List<Tag> tagList = curCand.getTagList();
      // accept checks the tag count before merging; this checks it again after merging, and a
      // single remaining tag yields no query.
      if (tagList.size() == 1) {
         return null;
      }
      List<FieldTag> fieldTagList = new ArrayList<>();
      for (int i = 0; i < tagList.size(); i++) {
         Tag tag = tagList.get(i);
         // Every tag gets the same true flag, in its original order.
         fieldTagList.add(new FieldTag(tag, true));
      }
      return new FieldTaggedQuery(fieldTagList);
   }

   /**
    * Accepts candidates with at least two tags that pass three tests: hasMultipleType is true;
    * there is a BRAND tag, or exactly two tags with one UNKNOWN; and either the pattern score
    * exceeds 0.9 or there is a STREET or DOOR tag with no other types. Example: BRAND plus STREET
    * with score 0.5 passes the third test through the street branch. Adding any tag of another
    * type makes that branch fail, so the score must then be above 0.9.
    */
   protected boolean accept(UnifiedSearchTermCandidate candidate) {
      List<Tag> tagList = candidate.getTagList();
      if (tagList.size() <= 1) {
         return false;
      }
      // Only STREET counts as street here; STREETTYPE, like every unlisted type, sets
      // containOthers.
      boolean containBrand = false, containDoor = false, containUnknown = false, containStreet = false, containOthers = false;
      for (Tag tag : candidate.getTagList()) {
         if (tag.getType() == Tag.TagType.BRAND) {
            containBrand = true;
         }else if(tag.getType() == Tag.TagType.STREET) {
            containStreet = true;
         }else if (tag.getType() == Tag.TagType.DOOR) {
            containDoor = true;
         }else if (tag.getType() == Tag.TagType.UNKNOWN) {
            containUnknown = true;
         }else{
            containOthers = true;
         }
      }
      if (TagHelper.hasMultipleType(tagList)
          &&(containBrand || (tagList.size() <= 2 && containUnknown))
          && (candidate.getPatternScore() > 0.9 || ((containStreet || containDoor) && !containOthers))
      ) {
         return true;
      }
      return false;
   }

   /**
    * Returns null here; suggestions come from the TaggedPlaceSuggestionCommand instances that
    * doExecute runs.
    */
   @Override
   public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                                                   ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
      return null;
   }

   @Override
   protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws IOException, QueryBuildFaildException, ParseException {
      return null;
   }

   @Override
   protected TaskType getTaskType() {
      return null;
   }

   @Override
   protected SuggestionScopeType getSuggestionScopeType() {
      return null;
   }

   @Override
   protected Component getComponent() {
      return null;
   }

   @Override
   protected boolean shouldSkipCache() {
      return false;
   }

   @Override
   protected int getRecallSize(SuggestionRequest request, SuggestionContext context) {
      return 0;
   }

}
