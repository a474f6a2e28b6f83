/*
 * Suggests categories within a known admin area for the query left after admin text is removed.
 * Popular categories are found by alias prefix, with a retry in US English for locales that are
 * neither English nor Chinese. Each category gets a matched alias label and a similarity score. Up
 * to CATEGORY_LABEL_SIZE category-query suggestions are built by joining that label with the admin
 * parts, in an order that depends on language and region. When the query is long enough or the
 * strict-admin feature is on, and the request limit still has room, POIs of the qualifying
 * categories are searched and stored under ADMIN_CATEGORY.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import org.apache.lucene.document.Document;
import com.fenvovel.onboard.commons.datatypes.Category.CategoryAlias;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.preprocess.CosePreprocessorBasic;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.StringFuncs;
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

public class AdminCategorySuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    public AdminCategorySuggestionCommand(POISearcher poiSearcher, CategorySearcher categorySearcher) {
        super(poiSearcher, categorySearcher);
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.ADMIN_CATEGORY;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String originalQuery = context.getQueryAfterRemoveAdmin();
        // The admin area is dereferenced right away, before the try. A context without one
        // therefore throws a NullPointerException that is not wrapped in SearchFlowException.
        GeoAdminArea geoAdminArea = context.getAdminArea();
        // The capitalize calls pass null fields through as null, and join below skips those.
        String city = StringUtils.capitalize(geoAdminArea.getCity());
        String state = StringUtils.capitalize(geoAdminArea.getState());
        String country = StringUtils.capitalize(geoAdminArea.getCountry());
        String neighborhood = StringUtils.capitalize(geoAdminArea.getBuildUp());
        String district = StringUtils.capitalize(geoAdminArea.getCounty());

        Map<String, Double> similarityByLabel = new HashMap<String, Double>();
        try {
            Locale locale = request.getLocale();

            Set<String> query = new HashSet<String>();
            query.add(originalQuery);
            List<Category> categories = categorySearcher.getPopularCategoryByAliasPrefix(query, request.getLocale(),
                    CATEGORY_TOPN, RECALL_SIZE);
            // The retry only happens when nothing was found and a locale is present. For example,
            // a German locale displays as "german" and is searched again with Locale.US, while any
            // English variant is not retried.
            if (categories.isEmpty() && locale != null) {
                String language = locale.getDisplayLanguage(Locale.ENGLISH).toLowerCase(Locale.ROOT);
                if (!language.equals("english") && !language.equals("chinese")) {
                    categories = categorySearcher
                        .getPopularCategoryByAliasPrefix(query, Locale.US, CATEGORY_TOPN, RECALL_SIZE);
                }
            }

            Set<Integer> categoriesId = new HashSet<>();

            List<Suggestion> categoryResult = new ArrayList<Suggestion>();
            List<Suggestion> suggestions = new ArrayList<Suggestion>();
            // step1. find candidates categories
            Map<String, Set<Integer>> categoriesIdByLabel = new HashMap<String, Set<Integer>>();
            String query_for_matching = originalQuery;
            // Special characters are stripped only when there are categories to match against.
            if (!categories.isEmpty()) {
                CosePreprocessorBasic cosePreprocessor = new CosePreprocessorBasic();
                query_for_matching = cosePreprocessor.removeSpecialChars(originalQuery)[0];
            }
            for (Category category : categories) {
                Set<CategoryAlias> aliases = category.getAliases();
                String matchStr = null;
                // The stripped query is tried first. In the CN region a miss falls back to the
                // category's acronym label and then to an alias match on the raw query. Those
                // fallback labels are not capitalized, while results from the first lookup are.
                if ((matchStr = getAliasMatch(query_for_matching, aliases)) == null && Region.is(Region.CN)) {
                    matchStr = category.getAcronymCategoryLabel(originalQuery);
                    if (matchStr == null) {
                        matchStr = getAliasMatch(originalQuery, aliases);
                    }
                } else {
                    matchStr = StringUtils.capitalize(matchStr);
                }
                // A category with no match can store a null label. Step 2 skips blank labels, so
                // such a category yields no suggestion.
                if (StringUtils.containsAny(originalQuery, " /") || StringUtils.containsAny(matchStr, " /")) {
                    similarityByLabel.put(matchStr, 1.0);
                } else {
                    similarityByLabel.put(matchStr, StringFuncs.similarityInPercentage(originalQuery, matchStr));
                }
                // Despite its name, the set holds the category's own id as well as its children.
                Set<Integer> childrenIds = new HashSet<Integer>();
                childrenIds.add(category.getCategoryId());
                Set<Integer> tmp = category.getChildrenIds();
                childrenIds.addAll(tmp);
                categoriesIdByLabel.put(matchStr, childrenIds);
            }

            // step2. generate category suggestions
            List<Suggestion> categorySuggestions = new ArrayList<Suggestion>();
            int count = 0;
            // HashMap iteration order decides which labels survive the CATEGORY_LABEL_SIZE cap.
            for (String label : similarityByLabel.keySet()) {
                if (StringUtils.isBlank(label))
                    continue;
                if (similarityByLabel.get(label) >= SHOW_CATEGORY_THRESHOLD) {
                    // In the CN region with SZM among the languages, no ids are added, so those
                    // labels produce only label suggestions and no POI search.
                    if (Region.is(Region.CN) && context.getLanguages().contains("SZM"))
                        ;
                    else
                        categoriesId.addAll(categoriesIdByLabel.get(label));
                }
                // generate suggestions
                Suggestion categorySuggestion = new Suggestion();
                String title;
                String postfix = "";
                // Uses the locale's language when it has one, otherwise the first primary language
                // of the request's language context.
                String lan_p = locale != null && StringUtils.isNotEmpty(locale.getLanguage()) ?
                        locale.getLanguage() :
                        request.getLanguageContext().getPrimaryLanguages().get(0);
                // For these three countries the country is cleared, so it appears in neither the
                // title nor the tag query. The cleared value also carries over to later labels.
                if (StringUtils.equalsIgnoreCase(country, ACCountry.CHINA.getIso3Name()) ||
                        StringUtils.equalsIgnoreCase(country, ACCountry.TAIWAN.getIso3Name()) ||
                        StringUtils.equalsIgnoreCase(country, ACCountry.SOUTH_KOREA.getIso3Name()))
                    country = "";
                // English titles run from narrowest to widest. For example, label "Coffee", city
                // "Springfield", state "Illinois" and country "USA" give "Coffee Springfield
                // Illinois USA", with empty parts skipped.
                if (ACLanguage.parse(lan_p).equals(ACLanguage.ENGLISH))
                    title = join(' ', label, neighborhood, city, district, state, country);
                else {
                    if (Region.is(Region.TW)) {
                        String prefix = "";
                        // In the TW region the prefix is the text that was removed from the
                        // original query, which is normally what the user typed for the admin
                        // area.
                        if (StringUtils.isNotBlank(context.getOriginalQueryAfterRemovingTokens())) {
                            prefix = context.getOriginalQuery().replace(context.getOriginalQueryAfterRemovingTokens(), "");
                        } else {
                            prefix = context.getOriginalQuery().replace(originalQuery, "");
                        }
                        // An unchanged length means nothing was removed, so the title falls back
                        // to the admin fields, widest first and label last. Otherwise the user's
                        // own prefix is kept, as in "Taipei Coffee".
                        if (prefix.length() == context.getOriginalQuery().length()) {
                            title = join(' ', country, district, state, city,
                                    neighborhood, label);
                        } else {
                            title = prefix.trim() + ' ' + label;
                        }
                    } else
                        title = join(' ', country, state, district, city,
                                neighborhood, label);
                }
                categorySuggestion.setLabel(title.toString());
                categorySuggestion.setTaskType(TaskType.CATEGORY_QUERY);
                categorySuggestion.setDistance(0f);
                TagQuery qTag = new TagQuery();
                qTag.setBrand(StringUtils.capitalize(label));
                if (StringUtils.isNotBlank(neighborhood)) {
                    qTag.setLocality(neighborhood);
                }
                if (StringUtils.isNotBlank(city)) {
                    qTag.setCity(city);
                }
                if (StringUtils.isNotBlank(district)) {
                    qTag.setCounty(district);
                }
                if (StringUtils.isNotBlank(state)) {
                    qTag.setState(state);
                }
                if (StringUtils.isNotBlank(country)) {
                    qTag.setCountry(country);
                }

                // Only in the CN region, and when the index program name equals this value, is the
                // tag query stored without encoding.
                if (Region.is(Region.CN) && ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford")) {
                    categorySuggestion.setTagQuery(qTag.toStringNoEncoding());
                } else {
                    categorySuggestion.setTagQuery(qTag.toString());
                }
                categorySuggestions.add(categorySuggestion);
                count++;
                if (count == CATEGORY_LABEL_SIZE) {
                    break;
                }
            }

            // Label suggestions are stored before the POI step, whether or not that step runs.
            context.putSuggestionsForTaskType(TaskType.CATEGORY_QUERY, categorySuggestions);
            // Runs only under strict admin or for queries of at least three characters, and only
            // while both the new labels and the suggestions already in the context are below the
            // request limit. The context count is read after the labels were put.
            if ((FeatureManager.isStrictAdmin() || StringUtils.length(originalQuery) >= 3) && (categorySuggestions.size() < request.getLimit() && context
                    .getSuggestions().size() < request.getLimit())) {
                // step3. retrieve category results and assemble them as suggestion
                if (categoriesId.size() > 0) {
                    // firstly we will get admin area. it's search with admin. otherwise will use geohashBlocks to limit the
                    // searchArea.
                    List placeIndexAreas = SuggestionQueryHelper
                        .getPlaceIndexAreas(context.getAdminArea(), request.getUserLat(), request.getUserLon(), 80.0);
                    Set<Document> list = new HashSet<Document>();
                    if (context.getAdminArea() == null) {
                        // Tries each dense distance range in turn and adds its results to one set.
                        // It stops as soon as CATEGORY_RECALL_SIZE documents are gathered.
                        for (int i = 0; i < denseDistanceRangeArray.length; i++) {
                            double distanceRange = denseDistanceRangeArray[i];
                            List<String> geohashBlocks = GeohashHelper
                                .getGeohashBlocksByRadius(request.getUserLat(), request.getUserLon(), distanceRange);
                            list.addAll(poiSearcher.suggestCategories(placeIndexAreas, categoriesId, geohashBlocks, null, CATEGORY_RECALL_SIZE));
                            if (list.size() >= CATEGORY_RECALL_SIZE) {
                                break;
                            }
                        }
                    } else {
                        // With an admin area present, the search is bounded by that area instead
                        // of geohash blocks.
                        list.addAll(poiSearcher.suggestCategories(placeIndexAreas, categoriesId, null, context.getAdminArea(), CATEGORY_RECALL_SIZE));
                    }
                    categoryResult.addAll(retrievePlacesSuggestions(request, list));
                    context.putSuggestionsForTaskType(TaskType.ADMIN_CATEGORY, categoryResult);
                }
                suggestions.addAll(categorySuggestions);
                suggestions.addAll(categoryResult);
                // Called only when the POI condition held, with the label and place suggestions
                // counted together.
                setSkipCache(CollectionUtils.size(suggestions), originalQuery, request, context);
            }
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    /**
     * Joins the non-null, non-empty parts with the separator placed only between kept parts. For
     * example, ' ' with "a", null, "" and "b" gives "a b".
     */
    private static String join(char concat, String... name) {
        StringBuffer s = new StringBuffer();
        for (String str : name) {
            if (str != null && str.length() != 0) {
                if (s.length() > 0) {
                    s.append(concat);
                }
                s.append(str);
            }
        }
        return s.toString();
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        // Negated because the policy answers whether to run the command.
        return !policy.runAdminCategorySuggestionCommand(context, request);
    }
}
