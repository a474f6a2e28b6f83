/*
 * Turns a prediction context into a list of ranked candidate queries.
 */
package com.fenvovel.query.knowledge.querypredictor;

import java.util.List;

public interface PreferredDict {
    List<PredictQuery> getPreferredCandidate(PredictContext predictContext);
}
