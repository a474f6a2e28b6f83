/*
 * Builds the name query for the prominent-place search from brand-tagged predictions alone. The
 * staged nearby, country and global search, the filters and the skip rules all come unchanged from
 * PreferredProminentPlaceSuggestionCommand.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.querypredict.FieldTaggedPredictHelper;
import com.fenvovel.query.knowledge.Tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class PredictedProminentPlaceSuggestionCommand extends PreferredProminentPlaceSuggestionCommand
{
    @Override
    protected Query getNameQuery(SuggestionRequest request, SuggestionContext suggestContext) throws IOException
    {
        // Checked with isNotEmpty, so a null or empty grouped list falls straight through to the
        // empty query below.
        List<FieldTaggedQuery> predictFieldTaggedQuery = getPredictFieldTaggedQuery(request, suggestContext);

        if (CollectionUtils.isNotEmpty(predictFieldTaggedQuery))
        {
            List<String> list = new ArrayList<>();
            for (FieldTaggedQuery fieldTaggedQuery : predictFieldTaggedQuery)
            {
                // Only the first field tag of each grouped query is read, and queries with no tags
                // or no predict result add nothing.
                if (CollectionUtils.isNotEmpty(fieldTaggedQuery.getFieldTagList()) &&
                    fieldTaggedQuery.getFieldTagList().get(0).getTag().getPredictResult() != null)
                {
                    list.addAll(fieldTaggedQuery.getFieldTagList().get(0).getTag().getPredictResult().getPredictedQuery());
                }
            }
            if (CollectionUtils.isNotEmpty(list))
            {
                // All predicted strings go in one list to an exact query on the NAME_EXACT field.
                // For example, two grouped queries predicting [a] and [b, c] give the list [a, b,
                // c].
                return PlaceSuggestionQueryHelper.getBrandExactQuery(list, "NAME_EXACT");
            }
        }

        // Returns an empty BooleanQuery rather than null, so retrievePopularSuggestion does not
        // return early. With no clauses it matches no documents, so every stage that requires it
        // finds nothing.
        return new BooleanQuery();
    }

    private List<FieldTaggedQuery> getPredictFieldTaggedQuery(SuggestionRequest request,
                                                              SuggestionContext suggestContext)
    {
        // Picks the BRAND-tagged entries out of the context's field-tagged predict result, then
        // groups them before returning.
        List<FieldTaggedQuery> singleFieldTaggedQueryList =
            FieldTaggedPredictHelper.getSimpleFieldTaggedPredictQuery(suggestContext.getFieldTaggedPredictResult(),
                                                                      Tag.TagType.BRAND);
        return FieldTaggedPredictHelper.getGroupedSimpleFieldTaggedPredictQuery(singleFieldTaggedQueryList);
    }

}
