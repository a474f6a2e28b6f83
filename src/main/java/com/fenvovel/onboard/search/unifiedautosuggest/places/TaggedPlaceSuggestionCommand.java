/*
 * Runs one FieldTaggedQuery against the places index and turns the hits into suggestions.
 * isSkipSearch rejects a null query, a query already recorded in the context's
 * placeFieldTaggedQuerySet, or one whose BRAND and UNKNOWN text is too short, and records every
 * query it lets through. generateSuggestions builds the Lucene query and probes for up to eleven
 * documents. When more than ten match, it re-searches with a geographic constraint; otherwise it
 * uses the probed documents directly. The resulting places are filtered by distance for local
 * queries, sorted, adaptively selected, remapped to all-field task types for multifield queries,
 * converted, and tagged with matched-field data before being returned as one group.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.UniqueDocId;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.autosuggest.commands.search.AbstractSuggestionSearchCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TagWithMatchedTerm;
import com.fenvovel.onboard.search.places.config.PlaceRadiusConfig;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractPlaceSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.AdaptivePlaceSugSelector;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.MatchedFieldHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionSorter;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedPlaceQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQueryHelper;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.cqu.TagConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TimeLimitingCollector;

public class TaggedPlaceSuggestionCommand extends AbstractPlaceSuggestionCommand {

  /**
   * Probe cap; generateSuggestions collects one more than this so that a size above it signals too
   * many hits.
   */
  private static int MAX_DOC_COLLECT_NUM = 10;
  /**
   * A single helper shared by every instance builds the Lucene query from the tagged query.
   */
  private static TaggedPlaceQueryHelper taggedQueryHelper = new TaggedPlaceQueryHelper();
  /**
   * The query this instance searches, fixed by the constructor; isSkipSearch returns true when it
   * is null.
   */
  private FieldTaggedQuery fieldTaggedQuery;

  public TaggedPlaceSuggestionCommand(FieldTaggedQuery fieldTaggedQuery) {
    this.fieldTaggedQuery = fieldTaggedQuery;
  }

  @Override
  public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
                                                  ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
      throws SearchFlowException {
    SuggestionRequest request = requestWrapper.getRequest();
    SuggestionContext context = contextWrapper.getContext();
    SuggestionCandidates suggestionCandidates = new SuggestionCandidates();
    try {
      Query taggedQuery = taggedQueryHelper.getTaggedSearchQuery(fieldTaggedQuery,context.getQueryIdentifierContext());
      //collect all docs for the query
      List<Document> documents = new ArrayList<>();
      // Collecting eleven ids is enough to tell "more than ten" apart without counting every
      // match.
      List<UniqueDocId> uniqueDocIds = collectAllDocIds(taggedQuery, request, MAX_DOC_COLLECT_NUM + 1);
      // No hits return the shared EMPTY candidates, with no group added.
      if(CollectionUtils.isEmpty(uniqueDocIds)){
        return SuggestionCandidates.EMPTY;
      }
      // For example, eleven probed ids trigger the narrowed search below, while ten or fewer go
      // straight to the fallback that reads the probed documents.
      if (uniqueDocIds.size() > MAX_DOC_COLLECT_NUM) {
        //combine with geo query
        BooleanQuery filteredQuery = new BooleanQuery();
        filteredQuery.add(taggedQuery, BooleanClause.Occur.MUST);
        // A local query requires the loose geo area as a MUST clause. A non-local query without a
        // country tag only adds the current country as SHOULD, which affects scoring but does not
        // exclude other documents.
        if (fieldTaggedQuery.isLocal()) {
          Query geoQuery = getLocalGeoQuery(request, context);
          filteredQuery.add(geoQuery, BooleanClause.Occur.MUST);
        } else if (!TaggedQueryHelper.containsCountry(fieldTaggedQuery)) {
          Query currentCountryQuery = getCurrentCountryGeoQuery(request, context);
          filteredQuery.add(currentCountryQuery, BooleanClause.Occur.SHOULD);
        }

        STimer.push("searching " + filteredQuery.toString());
        // Recall size comes from getRecallSize, which returns 10.
        List<Document> filteredSearchedDocs = runQuery(filteredQuery, request, context, getRecallSize(request, context), getAutoSuggestTimeOut());
        documents.addAll(filteredSearchedDocs);
        STimer.pop();
      }
      // Reached when no narrowing happened, or when the narrowed search found nothing; the probed
      // documents are used then, and ids whose doc() is null are dropped.
      if (documents.isEmpty() && CollectionUtils.isNotEmpty(uniqueDocIds)) {
        for (UniqueDocId uniqueDocId : uniqueDocIds) {
          Document document = uniqueDocId.doc();
          if (null != document) {
            documents.add(document);
          }
        }
      }
      // The label counts the probed ids even when the documents came from the narrowed search.
      STimer.push("retrieval of " + uniqueDocIds.size() + " docs");
      List<POI> retrievedPoiList = retrievePlaces(request, documents);
      STimer.pop();
      if (fieldTaggedQuery.isLocal()) {
        // Local queries keep only places within NEARBY_MAX_RADIUS of the user's location.
        List<POI> nearbyPoiList = getLocalPOIList(retrievedPoiList, request.getUserLocation(), PlaceRadiusConfig.NEARBY_MAX_RADIUS);
        retrievedPoiList = nearbyPoiList;
      }
      List<Suggestion> suggestionList = new ArrayList<>();
      for (POI poi : retrievedPoiList) {
        Suggestion suggestion = new Suggestion(poi);
        // The distance is copied onto the suggestion because DISTANCE_COMPARATOR sorts the
        // suggestions and not the POIs.
        suggestion.setDistance(poi.getDistance());
        suggestionList.add(suggestion);
      }
      Collections.sort(suggestionList, SuggestionSorter.DISTANCE_COMPARATOR);
      List<Suggestion> selectedList = AdaptivePlaceSugSelector.selectSuggestionList(request, context, suggestionList, fieldTaggedQuery);

      List<Suggestion> convertedList = new ArrayList<>();
      for(Suggestion suggestion : selectedList){
        TaskType sugTaskType = suggestion.getTaskType();
        // For multifield queries, LANDMARK_LOCAL, BRAND_LOCAL and NEARBY_POPULAR_POI become
        // BRAND_LOCAL_ALLFIELD, and their global and faraway counterparts become
        // BRAND_GLOBAL_ALLFIELD. Other types stay as they are. The new type is stored before
        // conversion because convertSuggestion reads it back.
        if(isMultifield()){
          switch (sugTaskType){
            case LANDMARK_LOCAL:
            case BRAND_LOCAL:
            case NEARBY_POPULAR_POI:
              sugTaskType = TaskType.BRAND_LOCAL_ALLFIELD;
              break;
            case LANDMARK_GLOBAL:
            case BRAND_GLOBAL:
            case FARAWAY_POPULAR_POI:
              sugTaskType = TaskType.BRAND_GLOBAL_ALLFIELD;
              break;
            default:
              break;
          }
          suggestion.setTaskType(sugTaskType);
        }
        Suggestion convSuggestion = AbstractSuggestionSearchCommand.convertSuggestion(suggestion.getPlace(), request, suggestion.getTaskType());
        // Suggestions that fail conversion are dropped.
        if (convSuggestion != null) {
          convertedList.add(convSuggestion);
        }
      }

      for (Suggestion suggestion : convertedList) {
        List<com.fenvovel.onboard.commons.tag.Tag> matchedFieldList = getMatchedFieldList();
        suggestion.setMatchedFieldList(matchedFieldList);
      }
      // Built once from the tagged query, and the same list is attached to every converted
      // suggestion.
      List<TagWithMatchedTerm> unifiedFieldTagList = TagConverter.getUnifiedFieldTaggedTermList(fieldTaggedQuery);
      for (Suggestion suggestion : convertedList) {
        suggestion.setUnifiedFieldTaggedTermList(unifiedFieldTagList);
      }

      // The group's task type comes from getTaskType and can differ from the per-suggestion types
      // set above.
      SuggestionGroup suggestionGroup = new SuggestionGroup(convertedList, getTaskType());
      suggestionCandidates.addGroup(suggestionGroup);

    } catch (TimeLimitingCollector.TimeExceededException e) {
      STimer.push(getTaskType() + " query timed out!");
      STimer.pop();
      throw e;
    } catch (Exception e) {
      throw new SearchFlowException(e, e.getMessage());
    }
    return suggestionCandidates;
  }

  protected Query getBoostQuery(SuggestionRequest request, SuggestionContext context) throws IOException, ParseException {
    return PlaceSuggestionQueryHelper.PLACE_BOOST_QUERY;
  }

  @Override
  protected Query getLocalGeoQuery(SuggestionRequest request, SuggestionContext context) throws IOException, ParseException {
    // Falls back to an empty BooleanQuery when the context has no loose geo query;
    // generateSuggestions still adds the result as a MUST clause.
    if (context.getPlaceSuggestionGeoQuery().getLoosePlaceGeoQuery() != null) {
      return context.getPlaceSuggestionGeoQuery().getLoosePlaceGeoQuery();
    }
    return new BooleanQuery();
  }

  @Override
  protected TaskType getTaskType() {
    // A single tag yields BRAND_LOCAL or BRAND_GLOBAL depending on isLocal; two or more tags
    // always yield BRAND_LOCAL_ALLFIELD.
    if (fieldTaggedQuery.getFieldTagList().size() == 1) {
      if (fieldTaggedQuery.isLocal()) {
        return TaskType.BRAND_LOCAL;
      } else {
        return TaskType.BRAND_GLOBAL;
      }
    } else {
      return TaskType.BRAND_LOCAL_ALLFIELD;
    }
  }

  private boolean isMultifield(){
    return TaggedQueryHelper.isMultifieldQuery(fieldTaggedQuery);
  }

  @Override
  protected SuggestionScopeType getSuggestionScopeType() {
    return SuggestionScopeType.LOCAL;
  }

  @Override
  protected boolean shouldSkipCache() {
    return false;
  }

  @Override
  protected int getRecallSize(SuggestionRequest request, SuggestionContext context) {
    return 10;
  }

  @Override
  protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
      ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
    // Example: a BRAND tag "a" that is a prefix on an exact field is skipped at once. BRAND "ab"
    // plus STREET "main" sums to 2 and runs, because only BRAND and UNKNOWN lengths are added. A
    // lone non-prefix UNKNOWN "x" sums to 1 and is skipped.
    SuggestionContext context = contextWrapper.getContext();
    if (fieldTaggedQuery == null) {
      return true;
    }
    Set<FieldTaggedQuery> placeFieldTaggedQuerySet = context.getPlaceFieldTaggedQuerySet();
    if (placeFieldTaggedQuerySet.contains(fieldTaggedQuery)) {
      return true;
    }
    int tagLengthSum = 0;
    for (FieldTag fieldTag : fieldTaggedQuery.getFieldTagList()) {
      Tag tag = fieldTag.getTag();
      if (tag.getType().equals(Tag.TagType.BRAND) || tag.getType().equals(Tag.TagType.UNKNOWN)) {
        if (tag.getName().length() <= 1 && tag.isPrefix() && fieldTag.isExactField()) {
          return true;
        }
        tagLengthSum += tag.getName().length();
      }
    }
    if (tagLengthSum <= 1) {
      return true;
    }
    // The query is recorded only when it passes, so a later command with an equal query in the
    // same context is skipped; this depends on FieldTaggedQuery equality.
    context.getPlaceFieldTaggedQuerySet().add(fieldTaggedQuery);
    return false;
  }

  @Override
  protected List<com.fenvovel.onboard.commons.tag.Tag> getMatchedFieldList() {
    return MatchedFieldHelper.getMatchedField(fieldTaggedQuery);
  }

  @Override
  protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
      ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
      throws IOException, QueryBuildFaildException, ParseException {
    // Returns null; generateSuggestions builds its query through the tagged query helper.
    return null;
  }

}
