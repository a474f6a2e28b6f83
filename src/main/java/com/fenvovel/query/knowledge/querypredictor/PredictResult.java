/*
 * Exposes the predicted query strings of one prediction.
 */
package com.fenvovel.query.knowledge.querypredictor;

import java.util.List;

public interface PredictResult {
    List<String> getPredictedQuery();
}
