/*
 * Narrows local place suggestions to landmarks. It reuses the local place command's name and geo
 * queries and swaps in a landmark boost query. Here all three clauses are required, so a hit must
 * match the name, fall in the geo area and match the landmark boost query. Results are tagged
 * LANDMARK_LOCAL, and scope and cache behaviour come from the parent.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;

import java.io.IOException;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class LocalLandmarkSuggestionCommand extends LocalPlaceSuggestionCommand
{

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws IOException, ParseException
    {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        BooleanQuery querys = new BooleanQuery();

        querys.add(getNameQuery(request, context), BooleanClause.Occur.MUST);
        querys.add(getGeoQuery(request, context), BooleanClause.Occur.MUST);// build geo query.
        // This clause is MUST, where the parent uses SHOULD, so the boost clause filters results
        // here instead of only raising their scores.
        querys.add(getBoostQuery(request, context), BooleanClause.Occur.MUST);
        return querys;
    }

    @Override
    protected Query getBoostQuery(SuggestionRequest request, SuggestionContext context) throws IOException,
            ParseException
    {
        // The helper builds this query without any request or context input, so it is the same for
        // every user and every typed prefix.
        return PlaceSuggestionQueryHelper.buildLandmarkBoostQuery();
    }

    @Override
    protected TaskType getTaskType()
    {
        return TaskType.LANDMARK_LOCAL;
    }
}
