/*
 * Moves the centre of a multi-box street, intersection or place suggestion onto the admin area the
 * user typed. The skip check lets the step run only for a multi-box query with one of those three
 * intents and a non-empty admin box. doExecute looks up the admin text near the request anchor and
 * stores the found location as the context's admin center. WSSimpleSuggestCommand later reads that
 * center to choose its anchor point and geohashes.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSQuery;
import com.fenvovel.onboard.search.wordsuggestion.util.WSAdminSearcher;

public class WSChangeAnchorPointCommand
        extends
        SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>
{
    @Override
    protected boolean isSkipped(
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper,
            ResponseWrapper<WordSuggestionResponse> responseWrapper)
    {
        WordSuggestionRequest request = requestWrapper.getRequest();
        WordSuggestionContext context = contextWrapper.getContext();
        WSQuery query = context.getQuery();
        Intent intent = request.getIntent();

        if (query.isMultiBoxQuery() && (Intent.STREET.equals(intent)
                || Intent.INTERSECTION.equals(intent) || Intent.PLACE.equals(
                intent)))
        {
            // With an empty admin box there is nothing to look up, so the step is skipped; a
            // one-box query or any other intent also skips, at the final return.
            if (query.getMultiBoxQuery().getAdmin().isEmpty())
                return true;
            else
                return false;
        }
        return true;
    }

    @Override
    protected void doExecute(
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper,
            ResponseWrapper<WordSuggestionResponse> responseWrapper)
            throws SearchFlowException
    {
        WordSuggestionRequest request = requestWrapper.getRequest();
        WordSuggestionContext context = contextWrapper.getContext();
        WSQuery query = context.getQuery();

        // A new WSAdminSearcher is made on each run and searches the normalized admin text, biased
        // by the request anchor point.
        GeoCodedAddress geoAddress = new WSAdminSearcher().search(
                query.getMultiBoxQuery().getAdmin().getNormalizedQuery(),
                request.getAnchorPoint());

        if (null != geoAddress)
        {
            GeoCode geoCode = geoAddress.getLocation();
            // A found address that has no location leaves the admin center unchanged.
            if (null != geoCode)
                context.setAdminCenter(new GeoPoint(geoCode.getLatitude(),
                        geoCode.getLongitude()));
        } else
        {
            // With no admin match, the request anchor is stored instead, so later steps still have
            // a center to work from.
            context.setAdminCenter(request.getAnchorPoint());
        }
    }
}
