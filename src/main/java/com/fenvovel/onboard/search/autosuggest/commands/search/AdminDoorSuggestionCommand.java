/*
 * Builds door-number suggestions for a locality inside the context's admin area, using the
 * KOR_OLD_ADDRESS street index areas around the user. It starts from the query left after the
 * admin words were removed. getSanDoorPart may split off a door part, which becomes a
 * hyphen-escaped door query, and the rest is searched as the locality text. getDongDoorByPrefix
 * finds the candidates and retrieveLocalityDoorSuggestions turns them into suggestions.
 * AddressDongHandleUtil adjusts the results using the admin area's build-up or city name. The
 * outcome is stored in the context under ADMIN_LOCALITY_DOOR, and any failure is rethrown as a
 * SearchFlowException.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.address.commands.AddressDongHandleUtil;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class AdminDoorSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand
{

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responsePairList)
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Skips the search whenever the policy declines to run this command for the request.
        return !policy.runAdminDoorSuggestionCommand(context, request);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String postAdminRemoveString = context.getQueryAfterRemoveAdmin();
        try
        {
            Map<Integer, List<String>> queryKeyWordsMap = new HashMap<>();
            boolean useSparseVector = false;
            double centerLat = request.getUserLat();
            double centerLon = request.getUserLon();

            STimer.push("AdminDoorSuggestionCommand: Get street regions");
            List regions = SuggestionQueryHelper.getStreetIndexAreasFilter(context.getAdminArea(), centerLat, centerLon, AddressType.KOR_OLD_ADDRESS);
            STimer.pop();

            // When no door part is found, query stays null and the whole remaining string is
            // searched as the locality text.
            String sanDoor = getSanDoorPart(postAdminRemoveString);
            String query = null;

            if (StringUtils.isNotBlank(sanDoor))
            {
                // The escaped form is what the searcher gets. The unescaped sanDoor is still
                // handed to retrieveLocalityDoorSuggestions later.
                query = getSanDoorPartEscHypen(sanDoor);
                // StringUtils.replace removes every occurrence of the door part before trimming.
                // For example, "A B" with sanDoor "B" becomes "A".
                postAdminRemoveString = StringUtils.replace(postAdminRemoveString, sanDoor, StringUtils.EMPTY).trim();
            }

            STimer.push("AdminDoorSuggestionCommand: Search sublocality");

            Map subLocalityWithSimilarSpellingMap = AreaAddressSearcherFactory.getStreetSearcher().getDongDoorByPrefix(query, regions, postAdminRemoveString, null, context.getAdminArea(), context.getLanguages(), RECALL_SIZE, useSparseVector);

            STimer.pop();

            STimer.push("AdminDoorSuggestionCommand: Retrieve the results");
            List<Suggestion> places = retrieveLocalityDoorSuggestions(AreaAddressSearcherFactory.getStreetSearcher(), request, context, 
                    subLocalityWithSimilarSpellingMap, AddressType.KOR_OLD_ADDRESS, sanDoor);

            STimer.pop();

            // The dong handling runs only on a non-empty result. It also dereferences the context
            // admin area, which must therefore be set; a null admin area fails and is wrapped
            // below.
            if (CollectionUtils.isNotEmpty(places))
            {
                // The build-up name takes precedence over the city. When both are blank, the
                // places are stored unchanged.
                if (StringUtils.isNotBlank(context.getAdminArea().getBuildUp())) {
                    AddressDongHandleUtil.getInstance().handleDongAddress(context.getAdminArea().getBuildUp(), places);
                } else if(StringUtils.isNotBlank(context.getAdminArea().getCity())){
                    AddressDongHandleUtil.getInstance().handleDongAddress(context.getAdminArea().getCity(), places);
                }
            }
            // The result is stored whether or not anything was found.
            context.putSuggestionsForTaskType(getTaskType(), places);
        } catch (Exception e)
        {
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    protected TaskType getTaskType()
    {
        return TaskType.ADMIN_LOCALITY_DOOR;
    }
}
