/*
 * Predicts tagged geo queries by running a word suggestion search and converting its output.
 * predict returns null only when GeoDictHelper.getWordSearchResult does, which includes a null
 * request or context. Otherwise buildResult wraps the search request and response and copies in
 * the tagged queries from getTaggedQueryList, which may be empty.
 */
package com.fenvovel.query.knowledge.querypredictor.geodict;

import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.querypredict.FieldTaggedPredictResult;
import com.fenvovel.onboard.search.wordsuggestion.api.internal.WordResult;
import com.fenvovel.query.knowledge.querypredictor.QueryPredictor;

import java.util.List;

public class GeoDictQueryPredictor implements QueryPredictor {

    @Override
    public FieldTaggedPredictResult predict(SuggestionRequest request,
            SuggestionContext context) {
        WordResult wordResult = GeoDictHelper.getWordSearchResult(request, context);
        if(null == wordResult){
            return null;
        }

        return buildResult(wordResult);
    }

    private GeoDictPredictResult buildResult(WordResult wordResult){
        GeoDictPredictResult predictResult = new GeoDictPredictResult();
        predictResult.setWordSuggestionRequest(wordResult.getWsRequest());
        predictResult.setWordSuggestionResponse(wordResult.getWsResponse());
        List<FieldTaggedQuery> queryList = GeoDictHelper.getTaggedQueryList(wordResult);
        // Added one by one through addTaggedQuery, so null entries are dropped.
        for(FieldTaggedQuery query : queryList){
            predictResult.addTaggedQuery(query);
        }

        return predictResult;
    }
}
