/*
 * Builds local category suggestions for an autosuggest request in up to three steps that share one
 * SuggestionContext. Categories are first found by alias prefix over the context's expanded query
 * terms, with a retry in US English for languages other than English and Chinese. Matching aliases
 * become capitalized labels, each scored against the raw query and mapped to its category id plus
 * children ids. Labels are stored as CATEGORY_QUERY suggestions. The ids of labels scoring at
 * least SHOW_CATEGORY_THRESHOLD drive a POI search, by admin area or by widening radii, whose
 * places become CATEGORY_LOCAL suggestions.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.preprocess.CosePreprocessorBasic;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;

/**
 * Search the knowledge to return local category suggestions
 *
 */
public class LocalCategorySuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {


  public LocalCategorySuggestionCommand(POISearcher poiSearcher, CategorySearcher categorySearcher) {
    super(poiSearcher, categorySearcher);
  }

  @Override protected void doSearch(RequestWrapper<SuggestionRequest> request,
      ContextWrapper<SuggestionContext> context,
      ResponseWrapper<SuggestionResponse> responseWrapper)
      throws SearchFlowException {
    SuggestionRequest suggestionRequest = request.getRequest();
    SuggestionContext suggestionContext = context.getContext();
    String query = suggestionRequest.getQuery();
    // Maps each label to its similarity score, one entry per distinct label; when several
    // categories or expansion terms produce the same label, the last write wins, here and in
    // local_label_categoriesIds.
    Map<String, Double> selectedSim = new HashMap<>();

    try {
      //Step 1 - Find categories for poi search
      Locale locale = suggestionRequest.getLocale();
      STimer.push("LocalCategorySuggestionCommand: Get categories");
      List<Category> suggestCategories = categorySearcher
          .getPopularCategoryByAliasPrefix(suggestionContext.getQueryExpansionSetForPlacesSearch(),
              locale, CATEGORY_TOPN, RECALL_SIZE);
      STimer.pop();

      // The retry happens only when the first lookup is empty. For example, a German locale has
      // display language "german", so it is retried with Locale.US, while English, Chinese or a
      // null locale keeps the empty list.
      if(suggestCategories.isEmpty() && locale!=null) {
        String language = locale.getDisplayLanguage(Locale.ENGLISH).toLowerCase(Locale.ROOT);
        if (!language.equals("english") && !language.equals("chinese")) {
          STimer.push("LocalCategorySuggestionCommand: Get catgegories by default language - English");
          suggestCategories = categorySearcher
              .getPopularCategoryByAliasPrefix(suggestionContext.getQueryExpansionSetForPlacesSearch(),
                  Locale.US, CATEGORY_TOPN, RECALL_SIZE);
          STimer.pop();
        }
      }

      //Step 2 - Find local category label suggestions
      Set<Integer> categoryIdsForPlaces = new HashSet<>();
      List<Suggestion> knowledge_local_label_suggestions = new ArrayList<>();
      List<Suggestion> local_category_production_suggestions = new ArrayList<>();
      Map<String, Set<Integer>> local_label_categoriesIds = new HashMap<>();
      CosePreprocessorBasic cosePreprocessorBasic = new CosePreprocessorBasic();
      if (!suggestCategories.isEmpty()) {
        for (Category category : suggestCategories) {
          for (String queryPreProcessedSynonym : suggestionContext.getQueryExpansionSetForPlacesSearch()) {
            // When the term matches no alias as it stands, the first element of its
            // special-character-stripped form replaces it for this check and the next match.
            if(StringUtils.isEmpty(getAliasMatch(queryPreProcessedSynonym, category.getAliases()))){
              queryPreProcessedSynonym = cosePreprocessorBasic.removeSpecialChars(queryPreProcessedSynonym)[0];
            }
            String label = getAliasMatch(queryPreProcessedSynonym, category.getAliases());
            if (label == null) {
              // Outside the CN region a term without an alias match adds nothing; in CN the
              // acronym label for the raw query is tried first, then an alias match on the raw
              // query.
              if(!Region.is(Region.CN)) {
                continue;
              }
              //First try to get the label candidate by acronym
              label= category.getAcronymCategoryLabel(query);

              if( label == null ) {
                label = getAliasMatch(query, category.getAliases());
              }
            }

            //Capitalize Candidates
            label = StringUtils.capitalize(label);
            // Similarity is computed only when neither the query nor the label contains a space or
            // slash; multi-word or slashed pairs get the fixed score 1.0.
            if (!StringUtils.containsAny(query, " /") && !StringUtils.containsAny(label, " /")) {
              double sim = StringFuncs.similarityInPercentage(query, label);
              selectedSim.put(label, Double.valueOf(sim));
            } else {
              selectedSim.put(label, 1.0);
            }

            // A label selects its category together with that category's children ids for the
            // place search in step 3.
            Set<Integer> ids = new HashSet<>();
            ids.add(category.getCategoryId());
            ids.addAll(category.getChildrenIds());
            local_label_categoriesIds.put(label, ids);

          }
        }
      }
      // Counts emitted suggestions. Iteration follows HashMap order, so when there are more than
      // CATEGORY_LABEL_SIZE labels, which ones are kept does not depend on their scores.
      int i = 0;
      for (String knowledge_local_label : selectedSim.keySet()) {
        if (StringUtils.isBlank(knowledge_local_label)) {
          continue;
        }
        // show the suggestion with strict condition for china
        if (selectedSim.get(knowledge_local_label) >= SHOW_CATEGORY_THRESHOLD) {
          //only show strong relevance Chinese suggestion
          if (!Region.is(Region.CN) || !suggestionContext.getLanguages().contains("SZM")) {
            // Every non-blank label still becomes a suggestion below; the threshold only decides
            // whether its category ids feed the place search.
            categoryIdsForPlaces.addAll(local_label_categoriesIds.get(knowledge_local_label));
          }
        }
        Suggestion suggestion = new Suggestion();
        suggestion.setLabel(knowledge_local_label);
        suggestion.setTaskType(TaskType.CATEGORY_QUERY);
        suggestion.setDistance(0f);

        TagQuery tagQuery = new TagQuery();
        tagQuery.setBrand(StringUtils.capitalize(knowledge_local_label));
        setAdminTagQuery(suggestionContext, tagQuery);

        // for the Ford program in China the tag query is not encoded
        if (Region.is(Region.CN)
            && ServiceFactory.getIndexMetaInfoService().getProgram()
            .equalsIgnoreCase("ford")) {
          suggestion.setTagQuery(tagQuery.toStringNoEncoding());
        } else {
          suggestion.setTagQuery(tagQuery.toString());
        }

        knowledge_local_label_suggestions.add(suggestion);
        i++;
        if (i == CATEGORY_LABEL_SIZE) {
          break;
        }
      }

      // Label suggestions and the active command type are stored before the early returns below,
      // so they reach the context even when the place search is skipped.
      suggestionContext.putSuggestionsForTaskType(TaskType.CATEGORY_QUERY, knowledge_local_label_suggestions);
      suggestionContext.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);

      // The command stops after the labels if the query has fewer than 3 characters and strict
      // admin is off, if the labels alone reach the request limit, or if the context already holds
      // that many suggestions; these returns do not call setSkipCache.
      if ((!FeatureManager.isStrictAdmin() && StringUtils.length(query) < 3) || knowledge_local_label_suggestions.size() >= suggestionRequest
          .getLimit()) {
        return;
      } else if (suggestionContext.getSuggestions().size() >= suggestionRequest.getLimit()) {
        return;
      }

      //Step 3 - Find local category production suggestions
      if (categoryIdsForPlaces.size() > 0) {
        List<Document> docs = new ArrayList<>();
        // This area list, built with radius 80, is used as it stands only in the admin-area
        // branch; without an admin area the loop rebuilds it for each radius.
        List<IndexArea> spatialAreaList = SuggestionQueryHelper
            .getPlaceIndexAreas(suggestionContext.getAdminArea(), suggestionRequest.getUserLat(), suggestionRequest.getUserLon(), 80d);
        if(suggestionContext.getAdminArea()==null) {
          Set<String> docIdSet = new HashSet<>();
          // The search widens over the configured radii in order and merges results by place id,
          // so a place found at several radii is kept once. The loop stops once
          // CATEGORY_RECALL_SIZE distinct places are collected, which can leave more than that
          // many after the last radius.
          for (double distanceRange : denseDistanceRangeArray) {
            List<String> neighbors = GeohashHelper.getGeohashBlocksByRadius(suggestionRequest.getUserLat(), suggestionRequest.getUserLon(), distanceRange);
            spatialAreaList= SuggestionQueryHelper
                .getPlaceIndexAreas(suggestionContext.getAdminArea(), suggestionRequest.getUserLat(), suggestionRequest.getUserLon(), distanceRange);
            STimer.push("LocalCategorySuggestionCommand: Get categories search without admin and distance: "+String.valueOf(distanceRange));
            List<Document> placeDocuments = poiSearcher.suggestCategories(spatialAreaList, categoryIdsForPlaces, neighbors, null, CATEGORY_RECALL_SIZE);
            STimer.pop();
            for (Document doc : placeDocuments) {
              if(docIdSet.add(getPlaceId(doc))) {
                docs.add(doc);
              }
            }
            if(docIdSet.size()>=CATEGORY_RECALL_SIZE){
              break;
            }
          }
        } else {
          STimer.push("LocalCategorySuggestionCommand: Get categories search with admin");
          // With an admin area, a single search is bounded by that area and gets no geohash cells.
          List<Document> placeDocuments = poiSearcher.suggestCategories(spatialAreaList, categoryIdsForPlaces, null, suggestionContext.getAdminArea(), CATEGORY_RECALL_SIZE);
          docs.addAll(placeDocuments);
          STimer.pop();
        }

        STimer.push("LocalCategorySuggestionCommand: Retrieve plances");
        List<Suggestion> placeSuggestions = retrievePlacesSuggestions(suggestionRequest, docs);
        local_category_production_suggestions.addAll(placeSuggestions);
        STimer.pop();

        // Place suggestions go under CATEGORY_LOCAL, this command's task type, while the labels
        // stay under CATEGORY_QUERY.
        suggestionContext.putSuggestionsForTaskType(TaskType.CATEGORY_LOCAL, local_category_production_suggestions);

      }
      List<Suggestion> suggestions = new ArrayList<Suggestion>();
      suggestions.addAll(knowledge_local_label_suggestions);
      suggestions.addAll(local_category_production_suggestions);
      // Passes the combined count of label and place suggestions to setSkipCache.
      setSkipCache(CollectionUtils.size(suggestions), query, suggestionRequest, suggestionContext);
    } catch (Exception e) {
      // Every exception, including those from the searchers, is rethrown wrapped with its message.
      throw new SearchFlowException(e, e.getMessage());
    }
  }

  @Override public TaskType getTaskType() {
    return TaskType.CATEGORY_LOCAL;
  }

  @Override protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> request,
      ContextWrapper<SuggestionContext> context,
      ResponseWrapper<SuggestionResponse> responseWrapper) {
    SuggestionContext suggestionContext = context.getContext();
    SuggestionRequest suggestionRequest = request.getRequest();

    // The command is skipped whenever the policy's category check returns false.
    return !policy.runCategorySuggestionCommand(suggestionContext, suggestionRequest);
  }

}
