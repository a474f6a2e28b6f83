/*
 * Suggests category names whose label or alias starts with the query. doSearch asks the category
 * searcher for popular categories by alias prefix for the request locale. For each category it
 * picks a display label: first a label value, then an alias, and in the CN region an acronym
 * label. Categories with no usable label are dropped. Each kept label becomes a suggestion whose
 * tag query carries it as the brand, and the list is stored under CATEGORY_QUERY.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.searchers.CategorySearcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CategoryQuerySuggestionCommand extends AbstractSuggestionSearchCommand {
    private static final int RECALL_SIZE = 5;

    public CategoryQuerySuggestionCommand(CategorySearcher categorySearcher) {
        super(categorySearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> reqWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> respWrapper) throws SearchFlowException {
        SuggestionRequest request = reqWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = request.getQuery();
        try {
            // The query is passed unmodified, with its original case. The label and alias checks
            // below are case-insensitive to match it.
            List<Category> categories = categorySearcher.getPopularCategoryByAliasPrefix(query, request.getLocale(), 3, 5);
            List<Suggestion> suggestions = new ArrayList<>();
            for (Category category : categories) {
                Suggestion suggestion = new Suggestion();

                // A matching label value wins over any alias. If several locales match, the one
                // found first in the map's key iteration is used.
                String lbMatch = getLabelMatch(query, category.getCategoryLabel());
                if (lbMatch != null) {
                    suggestion.setLabel(lbMatch);
                } else {
                    String aliasMatch = getAliasMatch(query, category.getAliases());
                    // When no alias matches in the CN region, the acronym form of the category
                    // label is tried against the query instead.
                    if (aliasMatch == null && Region.is(Region.CN)) {
                        suggestion.setLabel(category.getAcronymCategoryLabel(query));
                    }else{
                        // Outside CN with no alias match, aliasMatch is null and
                        // StringUtils.capitalize returns null, so the blank check below discards
                        // this category. For example, alias "coffee shop" with query "cof" gives
                        // "Coffee shop".
                        suggestion.setLabel(StringUtils.capitalize(aliasMatch));
                    }
                }
                // This also drops CN categories whose acronym label comes back blank.
                if (StringUtils.isBlank(suggestion.getLabel())) {
                    continue;
                }

                // Category suggestions are not tied to a location, so distance is fixed at zero.
                suggestion.setDistance(0f);
                TagQuery tagQuery = new TagQuery();
                // The chosen label is sent on as the brand field of the tag query used when the
                // suggestion is selected.
                tagQuery.setBrand(suggestion.getLabel());
                suggestion.setTagQuery(tagQuery.toString());
                suggestion.setTaskType(getTaskType());
                suggestions.add(suggestion);
            }

            //set if skip result bean cache
            setSkipCache(CollectionUtils.size(suggestions), query, request, context);
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    /**
     * Returns the first alias term that starts with the query, ignoring case, in the set's
     * iteration order, or null if none does.
     */
    private String getAliasMatch(String query, Set<Category.CategoryAlias> aliases) {
        for (Category.CategoryAlias category : aliases) {
            if (StringUtils.startsWithIgnoreCase(category.term, query)) {
                return category.term;
            }
        }
        return null;
    }

    /**
     * Walks the locale-to-label map and returns the first label value that starts with the query,
     * ignoring case, or null.
     */
    private String getLabelMatch(String query, Map<String, String> label) {
        for (String local : label.keySet()) {
            String labelValue = label.get(local);
            if (StringUtils.startsWithIgnoreCase(labelValue, query)) {
                return labelValue;
            }
        }
        return null;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.CATEGORY_QUERY;
    }
}
