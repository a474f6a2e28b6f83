/*
 * Replaces the name query of the local place search. If any query expansion has at most
 * SZM_EXACT_LENGTH characters, an acronym query over all expansions is used; otherwise a prefix
 * query on the ACRONYM field is built from the raw query.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.lucene.search.Query;

public class SZMLocalPlaceSuggestionCommand extends LocalPlaceSuggestionCommand
{

    private static int SZM_EXACT_LENGTH = 3;

    @Override
    protected Query getNameQuery(SuggestionRequest request, SuggestionContext context) throws IOException
    {

        Collection<String> nameList = context.getQueryExpansionSet();
        for (String name : nameList)
        {
            // A single expansion of three characters or fewer is enough to choose the acronym
            // query. An empty expansion set skips the loop and uses the prefix query.
            if (name.length() <= SZM_EXACT_LENGTH)
                return SchemaPlaceQueryBuilder.getInstance().getPlaceAcronymQuery(nameList);
        }
        // no short expansion: prefix query on the acronym field
        return PlaceSuggestionQueryHelper.getBrandPrefixQuery(Arrays.asList(request.getQuery()), "ACRONYM");
    }
}
