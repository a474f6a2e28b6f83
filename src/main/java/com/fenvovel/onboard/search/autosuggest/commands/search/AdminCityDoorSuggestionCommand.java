/*
 * Suggests door-number addresses for queries that hold a city-level admin area and a house number.
 * doSearch takes the door part out of the admin-stripped query and searches the street index areas
 * for the admin area and the user's position, using the escaped door part and the remaining text.
 * The sorted docs become suggestions of the KOR_OLD_ADDRESS type. Results that are not empty are
 * passed through handleDongAddress for the city, then stored under ADMIN_CITY_DOOR.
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

/**
 * This command handles queries that contain a city level admin area and a door / house number. e.g. Saffron, San Jose CA
 * 12345 the command will retrieve the admin docs (both city and state, find the House Number ranges for that city and
 * return the right house number suggestions.
 *
 */
@Deprecated
public class AdminCityDoorSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {


    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String originalQueryWithoutAdmin = context.getQueryAfterRemoveAdmin();

        try {
            Map<String, String> languageToScripts = new HashMap<>();
            // Stays false and is passed as the last argument of getDongDoorByPrefix.
            boolean seachGeoArea = false;

            double lat = request.getUserLat();
            double lon = request.getUserLon();

            STimer.push("AdminCityDoorSuggestionCommand: Get street regions");
            // The street index areas are chosen from the admin area and the user's coordinates.
            List indexAreas = SuggestionQueryHelper.getStreetIndexAreas(context.getAdminArea(), lat, lon);
            STimer.pop();

            // When a door part is found, its escaped form is used for the lookup and the raw text
            // is removed from the query; replace drops every occurrence before trimming, so if
            // doorPart were "12", "main 12" would become "main". With no door part,
            // escapedDoorPart stays null and the query is unchanged.
            String doorPart = getSanDoorPart(originalQueryWithoutAdmin);
            String escapedDoorPart = null;
            if (StringUtils.isNotBlank(doorPart)) {
                escapedDoorPart = getSanDoorPartEscHypen(doorPart);
                originalQueryWithoutAdmin = StringUtils.replace(originalQueryWithoutAdmin, doorPart, "").trim();
            }

            STimer.push("AdminCityDoorSuggestionCommand: Search admin dong");
            Map sortedStreetDocs = AreaAddressSearcherFactory.getStreetSearcher().getDongDoorByPrefix(escapedDoorPart, 
                    indexAreas,
                    originalQueryWithoutAdmin,
                    null,
                    context.getAdminArea(),
                    context.getLanguages(),
                    RECALL_SIZE,
                    seachGeoArea
            );
            STimer.pop();

            STimer.push("AdminCityDoorSuggestionCommand: Retrieve the results");
         
            // The raw door part, not the escaped one, is passed on when the suggestions are built.
            List<Suggestion> suggestions = retrieveLocalityDoorSuggestions(AreaAddressSearcherFactory.getStreetSearcher(),request,context, sortedStreetDocs,
                                                                    AddressType.KOR_OLD_ADDRESS, doorPart);
            STimer.pop();

            // Dong handling needs both a non-empty result and a known city; the results are stored
            // either way, even when empty.
            if (CollectionUtils.isNotEmpty(suggestions) && context.getAdminArea().getCity() != null) {
                AddressDongHandleUtil.getInstance().handleDongAddress(context.getAdminArea().getCity(), suggestions);
            }
            context.putSuggestionsForTaskType(getTaskType(), suggestions);
        } catch (Exception e) {
            // Any failure is rethrown as a SearchFlowException that carries the original cause and
            // message.
            throw new SearchFlowException(e, e.getMessage());
        }

    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.ADMIN_CITY_DOOR;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Whether the command runs is decided solely by the policy check for this command.
        return !policy.runAdminCityDoorSuggestionCommand(context, request);
    }
}
