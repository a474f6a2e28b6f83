/*
 * Turns a two-line request (first line and second line) into the single query string that the rest
 * of the suggestion flow reads. If either line is empty, the other line becomes the query
 * unchanged. If both lines hold text, the second line becomes the query and the first line is
 * tried as a city name. The search runs through the countries near the user's current coordinates.
 * If a city center is found, the request's user latitude and longitude are moved to it, so any
 * later step that reads those coordinates sees the moved point.
 */
package com.fenvovel.onboard.search.autosuggest.commands;

import java.util.Collection;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.util.List;

public class InitTwoboxSuggestionCommand extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>{

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
                    throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        // The first line is checked first, so when both lines are empty the query becomes the
        // empty second line.
        if(request.getFirstLine().isEmpty())
        {
            request.setQuery(request.getSecondLine());
        }
        else if(request.getSecondLine().isEmpty())
        {
            request.setQuery(request.getFirstLine());
        }
        else{
            // If both two line are not empty, we will set the query to "secondLine",
            // and judge if the first line is a city name.
            // if we could find the lat&lon from the first line string,
            // we would replace this lat&lon of the request
            Collection<ACCountry> countries = SearcherFactory.getAdminSearcher().getNearByCountries(new GeoCode(request.getUserLat(), request.getUserLon()));
            // Countries are tried in the order returned by the admin searcher, and the loop stops
            // at the first country whose city lookup returns any center. If no country matches,
            // the user's coordinates stay as they were.
            for(ACCountry country : countries)
            {
                List<GeoCode> results = SearcherFactory.getAdminSearcher().getCityCenters(request.getFirstLine(), country);
                if(!results.isEmpty())
                {
                    // Only the first center in the list is used. For example, if the first line is
                    // "Springfield" and the first country checked returns two centers, the request
                    // takes the latitude and longitude of the first one.
                    request.setUserLat(results.get(0).getLatitude());
                    request.setUserLon(results.get(0).getLongitude());
                    break;
                }

            }
            request.setQuery(request.getSecondLine());
        }


    }

}
