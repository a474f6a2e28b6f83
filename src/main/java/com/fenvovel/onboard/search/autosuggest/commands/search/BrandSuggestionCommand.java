package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.search.places.queryunderstanding.CategoryTokenUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryTokenUnderstanding;
import com.fenvovel.onboard.search.searchers.POISearcher;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 *  Brand Suggestion Command
 *  Before search, the category token would be filtered out
 *
 */
public abstract class BrandSuggestionCommand extends AbstractSuggestionSearchCommand {

    public BrandSuggestionCommand(POISearcher poiSearcher) {
        super(poiSearcher);
    }

    /**
     * Splits the query into category tokens and plain tokens, recognized in the given languages.
     * Category ids are added to the caller's keywords collection, and the plain tokens are
     * returned rejoined.
     */
    protected String filterCategory(String query, Collection<String> keywords, Collection<String> languages){
        List<QueryTokenUnderstanding> queryTokenUnderstandings = CategoryTokenUnderstander.recognizeCategoryToken(query, languages);
        Set<String> queryTokens = new LinkedHashSet<>();
        for (QueryTokenUnderstanding queryTokenUnderstanding : queryTokenUnderstandings) {
            // A token with a category id list is treated as a category and left out of the rebuilt
            // query.
            if (queryTokenUnderstanding.getCategoryIdList() != null) {
                for (Integer categoryId : queryTokenUnderstanding.getCategoryIdList()) {
                    keywords.add(String.valueOf(categoryId.intValue()));
                }
            } else {
                queryTokens.add(queryTokenUnderstanding.getToken());
            }
        }
        // The test is on the whole collection, so ids passed in by the caller also trigger the
        // rebuild. The rebuilt query keeps first-seen order and drops repeated tokens.
        if(keywords.size() > 0) {
            // reassemble the new search query
            query = StringUtils.join(queryTokens.toArray(new String[queryTokens.size()]), " ");
        }
        return query;
    }

}
