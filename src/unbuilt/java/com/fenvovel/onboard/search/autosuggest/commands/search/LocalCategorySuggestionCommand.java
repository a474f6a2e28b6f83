/*
 * Builds category suggestions for a typed prefix and, when a label matches the query closely,
 * local place suggestions for that category. Categories come from an alias-prefix lookup, retried
 * with Locale.US for most non-English, non-Chinese locales. Each category yields its closest alias
 * as a label, scored by similarity to the query, and up to three labels are stored as
 * CATEGORY_QUERY suggestions. The ids of well-scored categories and their children then go to
 * poiSearcher.suggestCategories, around the user or within the admin area. Matching places are
 * stored as CATEGORY_LOCAL, and the total count goes to setSkipCache.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.preprocess.CosePreprocessorBasic;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Local category suggestion command.
 * <ul>
 * <li>Find category suggestions events by calling categorySearcher.</li>
 * <li>Find places suggestions for category suggestion events by calling {@link POISearcher}.</li>
 * </ul>
 */
public class LocalCategorySuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {
  /**
   * Recall size for the category lookup and for grouping categories in the place search. The place
   * search uses 50 instead for CN/TW and 2 for the ford program.
   */
  private int RECALL_SIZE = 5;

  /**
   * Minimum similarity a label needs before its category and children ids are used to look up
   * places. Labels given 1.0 through the skip characters always reach it.
   */
  private static final double SHOW_POIS_THRESHOLD = 0.75;

  /**
   * Serves both as the most category labels returned and as the minimum query length for the place
   * lookup outside CN and TW.
   */
  private static final int CATEGORY_LABEL_SIZE = 3;

  /**
   * Search radii tried in order, passed to getGeohashBlocksByRadius as the max distance, until
   * enough grouped category ids are found.
   */
  private static final double[] denseDistanceRangeArray = new double[] {1, 2, 5, 10, 20, 50};

  /**
   * Compared with the locale's language name as rendered in English and lowercased. For these two
   * languages an empty result is not retried with Locale.US.
   */
  private static final String DISPLAY_LANGUAGE_ENGLISH = "english";
  private static final String DISPLAY_LANGUAGE_CHINESE = "chinese";

  /**
   * If the query or a label contains a space or a slash, the similarity check is skipped and the
   * label scores 1.0.
   */
  private static String skipMatchChars = " /";

  public LocalCategorySuggestionCommand(POISearcher poiSearcher, CategorySearcher categorySearcher) {
    super(poiSearcher, categorySearcher);
  }

  @Override
  protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                          ContextWrapper<SuggestionContext> contextWrapper,
                          ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
    SuggestionRequest request = requestWrapper.getRequest();
    SuggestionContext context = contextWrapper.getContext();
    String query = request.getQuery();
    Map<String, Double> suggestedLabelScores = new HashMap<>();
    List<Category> categories = null;
    try {
      Locale locale = request.getLocale();
      STimer.push("LocalCategorySuggestionCommand: Get categories");
      categories = categorySearcher.getPopularCategoryByAliasPrefix(query, locale, CATEGORY_LABEL_SIZE, RECALL_SIZE);
      STimer.pop();
      if (categories.isEmpty() && locale != null) {
        // search with default language - English
        String displayLanguageName = locale.getDisplayLanguage(Locale.ENGLISH).toLowerCase();
        // Example: a German locale gives "german", so the lookup is repeated with Locale.US. An
        // English or Chinese locale with no hits stays empty.
        if (!displayLanguageName.equals(DISPLAY_LANGUAGE_ENGLISH) &&
            !displayLanguageName.equals(DISPLAY_LANGUAGE_CHINESE)) {
          STimer.push("LocalCategorySuggestionCommand: Get catgegories by default language - English");
          categories = categorySearcher.getPopularCategoryByAliasPrefix(query, Locale.US, CATEGORY_LABEL_SIZE,
                                                                        RECALL_SIZE);
          STimer.pop();
        }
      }

      Set<String> categoryIds = new HashSet<>();
      List<Suggestion> categorySuggestions = new ArrayList<>();
      List<Suggestion> placeSuggestions = new ArrayList<>();
      Map<String, Set<String>> labelCategoryId = new HashMap<>();
      String genericQuery = query;
      if (!categories.isEmpty()) {
        CosePreprocessorBasic cosePreprocessorBasic = new CosePreprocessorBasic();
        // Alias matching uses the query with special characters removed, taking the first element
        // of the returned array. The CN fallback below and the similarity score still use the raw
        // query.
        genericQuery = cosePreprocessorBasic.removeSpecialChars(query)[0];
        for (Category category : categories) {
          String label = getAliasMatch(genericQuery, category.getAliases());
          String displayLabel;
          // When no alias starts with the cleaned query and the region is CN, the acronym label
          // for the raw query is tried first, then an alias match on the raw query. Such labels
          // are not capitalized.
          if (label == null && Region.is(Region.CN)) {
            String acronymMatch = category.getAcronymCategoryLabel(query);
            if (acronymMatch == null) {
              acronymMatch = getAliasMatch(query, category.getAliases());
            }
            label = acronymMatch;
            displayLabel = label;
          } else {
            displayLabel = StringUtils.capitalize(label);
          }
          if (StringUtils.containsAny(query, skipMatchChars) || StringUtils.containsAny(displayLabel, skipMatchChars)) {
            suggestedLabelScores.put(displayLabel, 1.0);
          } else {
            double score = StringFuncs.similarityInPercentage(query, displayLabel);
            suggestedLabelScores.put(displayLabel, score);
          }

          // The label maps to the category's own id plus its children ids. A later category with
          // the same display label replaces both its score and its id set.
          Set<String> currentCategoryIds = new HashSet<>();
          currentCategoryIds.add(category.getCategoryId());
          currentCategoryIds.addAll(category.getChildrenIds());
          labelCategoryId.put(displayLabel, currentCategoryIds);
        }
      }

      int n = 0;
      // Iteration follows HashMap order, so the up to three labels kept are not picked by score or
      // search rank. Blank labels are skipped and do not count toward the three.
      for (String suggestedLabel : suggestedLabelScores.keySet()) {
        if (StringUtils.isBlank(suggestedLabel) ) {
          continue;
        }
        // Only labels scoring 0.75 or more add ids for the place search, and in CN none do when
        // the languages contain "SZM". Lower-scoring labels are still shown as category
        // suggestions.
        if (suggestedLabelScores.get(suggestedLabel) >= SHOW_POIS_THRESHOLD
            && !(Region.is(Region.CN) && context.getLanguages().contains("SZM"))) {
          categoryIds.addAll(labelCategoryId.get(suggestedLabel));
        }

        Suggestion categorySuggestion = new Suggestion();
        categorySuggestion.setLabel(suggestedLabel);
        categorySuggestion.setTaskType(TaskType.CATEGORY_QUERY);
        categorySuggestion.setDistance(0.0f);
        TagQuery tagQuery = new TagQuery();
        tagQuery.setBrand(StringUtils.capitalize(suggestedLabel));
        categorySuggestion.setTagQuery(tagQuery.toString());
        categorySuggestions.add(categorySuggestion);
        n++;
        if (n == CATEGORY_LABEL_SIZE) {
          break;
        }
      }

      // put the category suggestion first
      context.putSuggestionsForTaskType(TaskType.CATEGORY_QUERY, categorySuggestions);
      context.setActiveCommandType(AutoSuggestCmdType.LOCAL_KNOWLEDGE);

      // Skip retrieving places if
      // (1) the query length < 3 for non-CN/TW region
      // (2) the return size is already enough
      if ((!Region.is(Region.CN) && !Region.is(Region.TW) && StringUtils.length(query) < CATEGORY_LABEL_SIZE)
          || categorySuggestions.size() >= request.getLimit()
          || context.getSuggestions().size() >= request.getLimit()) {
        return;
      }
      // Example: in TW the place search asks for up to 50 grouped ids, for the ford program 2, and
      // otherwise RECALL_SIZE, which is 5.
      int placeRecallSize = RECALL_SIZE;
      if (Region.is(Region.CN) || Region.is(Region.TW)) {
        // larger recall size for CN and TW
        placeRecallSize = 50;
      } else if (ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford")) {
        // smaller recall size for the ford program
        placeRecallSize = 2;
      }
      // With no label at or above the threshold no place lookup runs, placeSuggestions stays empty
      // and nothing is stored for CATEGORY_LOCAL.
      if (categoryIds.size() > 0) {
        Set<String> groupedCategoryIds = new HashSet<>();
        if (context.getAdminArea() == null) {
          // gradually increase the search radius until enough categories are found
          for (double maxDistance : denseDistanceRangeArray) {
            List<String> geoHashList = POISearcher.getSchemaPlaceQueryBuilder()
                .getGeohashBlocksByRadius(request.getUserLat(), request.getUserLon(),
                                          maxDistance);

            STimer.push("LocalCategorySuggestionCommand: Get categories search without admin and distance: "
                        + maxDistance);
            // Ids collect in a set, so ids already found at a smaller radius do not count twice.
            // With a recall size of 5, finding 3 ids at radius 1 and 2 new ones at radius 2 ends
            // the loop there. If the size is never reached, all six radii are tried.
            groupedCategoryIds.addAll(poiSearcher.suggestCategories(categoryIds, geoHashList, null, placeRecallSize));
            STimer.pop();
            if (groupedCategoryIds.size() >= placeRecallSize) {
              break;
            }
          }
        } else {
          STimer.push("LocalCategorySuggestionCommand: Get categories search with admin");
          // With an admin area there is one lookup bounded by that area and no geohash blocks.
          groupedCategoryIds.addAll(poiSearcher.suggestCategories(categoryIds, null, context.getAdminArea(),
                                                                  placeRecallSize));
          STimer.pop();
        }

        STimer.push("LocalCategorySuggestionCommand: Retrieve plances");
        // Places are selected by the grouped ids returned above, not by the original category ids.
        placeSuggestions.addAll(retrievePlacesSuggestions(request, groupedCategoryIds));
        STimer.pop();
        context.putSuggestionsForTaskType(TaskType.CATEGORY_LOCAL, placeSuggestions);
      }
      List<Suggestion> allSuggestions = new ArrayList();
      allSuggestions.addAll(categorySuggestions);
      allSuggestions.addAll(placeSuggestions);
      // The combined count of category and place suggestions from this command, not the whole
      // context, is what setSkipCache receives.
      setSkipCache(CollectionUtils.size(allSuggestions), query, request, context);
    } catch (Exception e) {
      // Any failure, including one from the searchers or the locale handling, is rethrown as
      // SearchFlowException with the same message.
      throw new SearchFlowException(e, e.getMessage());
    }

  }

  /**
   * Returns the alias term that starts with the query, ignoring case, and is shortest beyond it,
   * or null if none does. Example: query "caf" with aliases "cafeteria" (gap 6) and "cafe" (gap 1)
   * gives "cafe". An exact match has gap 0 and ends the scan. On equal gaps the first alias in the
   * set's iteration order wins.
   */
  private String getAliasMatch(String query, Set<Category.CategoryAlias> aliases) {
    int minGap = Integer.MAX_VALUE;
    String label = null;
    for (Category.CategoryAlias alias : aliases) {
      if (minGap == 0) {
        break;
      }
      if (StringUtils.startsWithIgnoreCase(alias.term, query)) {
        int gap = (alias.term.length() - query.length());
        if (gap < minGap) {
          minGap = gap;
          label = alias.term;
        }
      }
    }
    return label;
  }

  @Override
  public TaskType getTaskType() {
    return TaskType.CATEGORY_LOCAL;
  }

  @Override
  protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                 ContextWrapper<SuggestionContext> contextWrapper,
                                 ResponseWrapper<SuggestionResponse> responseWrapper) {
    SuggestionContext context = contextWrapper.getContext();
    SuggestionRequest request = requestWrapper.getRequest();
    // Condition check
    return !policy.runCategorySuggestionCommand(context, request);
  }
}
