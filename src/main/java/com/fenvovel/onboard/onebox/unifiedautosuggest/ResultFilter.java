/*
 * A flow step that narrows the context's suggestion list to the entity types named in the query.
 * Tags are extracted from the query text, and brand tags take precedence over street and door
 * tags. Each suggestion's entity type is computed, remapped when it is a generic label, and
 * checked against the chosen target tags. Word-prediction requests bypass the step.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.unifiedautosuggest.util.SuggestionEntityFilter;
import com.fenvovel.onboard.search.wordsuggestion.util.AutoSuggestionUtils;
import com.fenvovel.search.commons.types.SearchComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Keeps only the suggestions whose entity type matches the entity tags found in the query:
 *              - if the query has a brand tag, only brand suggestions are kept
 *              - otherwise, if the query has a street or door tag, only street and door suggestions are kept
 */
public class ResultFilter extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {


  @Override
  protected boolean isSkipped(RequestWrapper<SuggestionRequest> requestWrapper,
      ContextWrapper<SuggestionContext> contextWrapper,
      ResponseWrapper<SuggestionResponse> responseWrapper) {

    SuggestionRequest request = requestWrapper.getRequest();

    // Calling equals on the constant means a null search component simply is not skipped.
    return SearchComponent.WORDPREDICTION.equals(request.getSearchComponent());
  }

  @Override
  protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
      ContextWrapper<SuggestionContext> contextWrapper,
      ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {

    List<Suggestion> suggestions = contextWrapper.getContext().getSuggestions();

    if (CollectionUtils.isEmpty(suggestions)) {
      return;
    }

    List<Tag> tagsInQuery = getEntityTags(requestWrapper);

    // If no tags are found in the query, the list is left as it was.
    if (CollectionUtils.isEmpty(tagsInQuery)) {
      return;
    }

    List<Tag> targetTags = new ArrayList<>();

    if (hasBrand(tagsInQuery)) {
      targetTags.add(Tag.BRAND);
    } else if (hasStreetOrDoor(tagsInQuery)) {
      targetTags.add(Tag.STREET);
      targetTags.add(Tag.DOOR);
    }

    // If tags were found but none is a brand, street or door tag, nothing is filtered.
    if (targetTags.isEmpty()) {
      return;
    }

    List<Suggestion> targetSuggestions = new ArrayList<>();

    for (Suggestion suggestion : suggestions) {
      if (match(targetTags, suggestion)) {
        targetSuggestions.add(suggestion);
      }
    }

    // The context now holds a new list in the original order. If no suggestion matches, the list
    // is empty and later steps see no suggestions.
    contextWrapper.getContext().setSuggestions(targetSuggestions);
  }

  private List<Tag> getEntityTags(RequestWrapper<SuggestionRequest> requestWrapper) {
    String query = requestWrapper.getRequest().getQuery();

    return new SuggestionEntityFilter().getEntityTags(query);
  }

  private boolean hasBrand(List<Tag> tagsInQuery){
    return hasTags(tagsInQuery, Arrays.asList(Tag.BRAND));
  }

  private boolean hasStreetOrDoor(List<Tag> tagsInQuery){
    return hasTags(tagsInQuery, Arrays.asList(Tag.STREET, Tag.DOOR));
  }

  /**
   * Returns true when any query tag appears in the target list; an empty or null list on either
   * side gives false.
   */
  private boolean hasTags(List<Tag> tagsInQuery, List<Tag> target){
    if (CollectionUtils.isEmpty(tagsInQuery) || CollectionUtils.isEmpty(target)) {
      return false;
    }

    for (Tag tag : tagsInQuery) {
      if (target.contains(tag)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Despite the parameter name, this receives the target tags chosen in doExecute, not the raw
   * query tags.
   */
  private boolean match(List<Tag> tagsInQuery, Suggestion suggestion){
    Tag updatedEntityType = AutoSuggestionUtils.getEntityType(suggestion);

    updatedEntityType = updateEntityType(updatedEntityType, suggestion);

    return tagsInQuery.contains(updatedEntityType);
  }

  /**
   * Only a LABEL type is remapped: chain and category names become BRAND, and an ADDRESS-tagged
   * suggestion of QUERY type becomes STREET. Every other type passes through unchanged, so a LABEL
   * with any other tag cannot match.
   */
  private Tag updateEntityType(Tag initialEntityType, Suggestion suggestion) {
    Tag rst = initialEntityType;

    if (Tag.LABEL.equals(rst)) {
      if (Tag.CHAINNAME.equals(suggestion.getTag()) || Tag.CATEGORYNAME.equals(
          suggestion.getTag())) {
        rst = Tag.BRAND;
      } else if (Tag.ADDRESS.equals(suggestion.getTag()) && Suggestion.SuggestionType.QUERY.equals(suggestion
          .getType())) {
        rst = Tag.STREET;
      }
    }

    return rst;
  }
}
