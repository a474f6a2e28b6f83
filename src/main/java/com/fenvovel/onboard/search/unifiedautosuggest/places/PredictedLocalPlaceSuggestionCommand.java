/*
 * Local place suggestion command whose name query matches brand names predicted for the query
 * instead of the typed text. The names are gathered from the first tag of each grouped BRAND
 * predict query and passed to the parent's word-name match, using the request locale. Gathering
 * the queries also overwrites each group's first tag name with the raw request text. With no
 * predictions, the name query is an empty BooleanQuery.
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

/**
 * To suggest for local predicted brand
 *
 */
public class PredictedLocalPlaceSuggestionCommand extends LocalPlaceSuggestionCommand
{

    @Override
    protected Query getNameQuery(SuggestionRequest request, SuggestionContext context) throws IOException
    {
        List<FieldTaggedQuery> predictFieldTaggedQuery = getPredictFieldTaggedQuery(request, context);

        if (CollectionUtils.isNotEmpty(predictFieldTaggedQuery)) {
            List<String> predictedNames = new ArrayList<String>();
            for (FieldTaggedQuery predictFieldTagged : predictFieldTaggedQuery) {
                // A grouped query adds names only when its first field tag carries a predict
                // result; other tags in the same group are ignored.
                if (CollectionUtils.isNotEmpty(predictFieldTagged.getFieldTagList()) && predictFieldTagged.getFieldTagList().get(0).getTag().getPredictResult() != null) {
                    predictedNames.addAll(predictFieldTagged.getFieldTagList().get(0).getTag().getPredictResult().getPredictedQuery());
                }
            }
            if (CollectionUtils.isNotEmpty(predictedNames)) {
                // The match is built from all gathered names together, so the request locale
                // decides how the parent's word-name match treats them.
                return getWordNameMatch(predictedNames, request.getLocale());
            }

        }

        // An empty BooleanQuery with no clauses, not null, is returned when nothing was predicted.
        return new BooleanQuery();
    }

    private List<FieldTaggedQuery> getPredictFieldTaggedQuery(SuggestionRequest request, SuggestionContext context)
    {
        // Filters the predict result to BRAND tags before grouping, the same way the landmark
        // variant does.
        List<FieldTaggedQuery> groupedBrandFieldTaggedPredictQuery = FieldTaggedPredictHelper
                .getGroupedSimpleFieldTaggedPredictQuery(FieldTaggedPredictHelper
                        .getSimpleFieldTaggedPredictQuery(context.getFieldTaggedPredictResult(), Tag.TagType.BRAND));
        if (CollectionUtils.isNotEmpty(groupedBrandFieldTaggedPredictQuery)){
            for(FieldTaggedQuery fieldTaggedQuery : groupedBrandFieldTaggedPredictQuery){
                // This assumes a non-empty field tag list in each group. Each first tag's name is
                // replaced in place by the whole request query.
                fieldTaggedQuery.getFieldTagList().get(0).getTag().setName(request.getQuery());
            }
        }
        return groupedBrandFieldTaggedPredictQuery;
    }
}
