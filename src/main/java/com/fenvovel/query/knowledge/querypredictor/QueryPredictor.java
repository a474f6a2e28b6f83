/*
 * Predicts field-tagged queries from an autosuggest request and its context; an implementation may
 * return null when it finds nothing.
 */
package com.fenvovel.query.knowledge.querypredictor;

import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.unifiedautosuggest.querypredict.FieldTaggedPredictResult;

public interface QueryPredictor {
    FieldTaggedPredictResult predict(SuggestionRequest request, SuggestionContext context);
}
