/*
 * Asks the name prediction service for place-name candidates for the context's input, point and
 * locale, then ranks the completed queries by how often each appears.
 */
package com.fenvovel.query.knowledge.querypredictor.geodict;

import com.fenvovel.onboard.search.wordsuggestion.api.internal.NamePredictionAPI;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.query.knowledge.querypredictor.PredictContext;
import com.fenvovel.query.knowledge.querypredictor.PredictQuery;
import com.fenvovel.query.knowledge.querypredictor.PreferredDict;

import java.util.List;

public class BrandDict implements PreferredDict{
    @Override
    public List<PredictQuery> getPreferredCandidate(PredictContext predictContext) {
        // The 20 caps how many candidates are fetched, not how many queries come back, because
        // equal completions merge into one.
        List<NameCandidate> candidateList = NamePredictionAPI.predictPlaceName(predictContext.getInput(), predictContext.getLocation(), predictContext.getLocale(), 20);
        return GeoDictHelper.getNameCandidatesByFreq(candidateList);
    }
}
