/*
 * Reorders the context's candidate POIs in place by their first importance value, and only for
 * searches that are both category and bounding-box searches.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.Collections;
import java.util.Comparator;

/**
 * Sort candidates for better top results by Importance.
 */
public class ImportanceRanker extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{
    /**
     * POIs whose importances are null or empty sort after all others: if either length is 0, len2
     * - len1 is positive when only poi1 lacks them (0 against 3 gives 3) and 0 when both lack
     * them. Otherwise only the first entry counts, ascending by enum ordinal, so ordinal 0 comes
     * before ordinal 2 and any later entries are ignored.
     */
    private static Comparator<POI> IMPORTANCE_COMPARATOR = new Comparator<POI>()
    {
        @Override
        public int compare(POI poi1, POI poi2)
        {
            int len1 = null == poi1.getImportances() ? 0 : poi1.getImportances().length;
            int len2 = null == poi2.getImportances() ? 0 : poi2.getImportances().length;

            if (0 == len2 || 0 == len1)
            {
                return len2 - len1;
            }

            return poi1.getImportances()[0].ordinal() - poi2.getImportances()[0].ordinal();
        }
    };

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {
        // Collections.sort is stable, so candidates that compare equal keep the order earlier
        // commands gave them.
        Collections.sort(contextWrapper.getContext().getCandidates(), IMPORTANCE_COMPARATOR);
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        PlaceSearchContext context = contextWrapper.getContext();
        return !(context.isCategorySearch() && context.isBoundingBoxSearch());
    }
}
