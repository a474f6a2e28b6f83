/*
 * Splits a query into category ids and plain words. Category tokens add their ids to the caller's
 * collection. If that collection then holds any ids, the query is rebuilt from the other tokens;
 * otherwise it is returned unchanged.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.search.places.queryunderstanding.CategoryTokenUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryTokenUnderstanding;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class CategoryFilterUtil {

    public static String filterCategory(String query, Collection<String> catIdList, Collection<String> lanCodeList) {

        List<QueryTokenUnderstanding> qtuList = CategoryTokenUnderstander.recognizeCategoryToken(query, lanCodeList);

        Set<String> recogQueryPart = new LinkedHashSet<>();
        // category ids of category tokens go to catIdList, all other tokens to recogQueryPart
        for (QueryTokenUnderstanding qtu : qtuList) {
            Set<Integer> catList = qtu.getCategoryIdList();
            if (catList != null) {
                for (Integer catId : catList) {
                    catIdList.add(String.valueOf(catId.intValue()));
                }
            } else {
                recogQueryPart.add(qtu.getToken());
            }
        }

        // The test is on the whole catIdList, so ids the caller put in before the call also
        // trigger the rewrite, even when no token here was a category.
        if (catIdList.size() > 0)
        {
            // Repeated plain tokens appear once, in first-seen order. If every token was a
            // category, the result is an empty string.
            query = StringUtils.join(recogQueryPart.toArray(new String[recogQueryPart.size()]), " ");
        }

        return query;
    }
}
