/*
 * Suggests cross streets when the context holds an admin cross-street pair. It loads the street
 * regions around the user within the admin area, then prefix-searches the first street name in
 * those regions. It passes the matched streets, with the first and any second street text, to
 * SuggestionQueryHelper to build the cross-street suggestions. These are stamped with the task
 * type and stored under ADMIN_CROSS_STREET. The policy decides whether the command runs, and
 * failures are rethrown as SearchFlowException.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Search Admin Cross street
 */
public class AdminCrossStreetSuggestionCommand
    extends AbstractLocationSpecificSuggestionSearchCommand
{
    /**
     * Used both as the street search size and as the cap on the cross-street suggestions
     * retrieved.
     */
    private static int RECALL_SIZE = 10;
    /**
     * Geohash length passed when loading street regions around the user.
     */
    private static final int GEOHASH_LEN_5 = 5;

    @Override
    protected TaskType getTaskType()
    {
        return TaskType.ADMIN_CROSS_STREET;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Always false here, so the street searchers run without debug logging.
        boolean debugLog = false;

        List<Suggestion> crossSuggestions = new ArrayList<Suggestion>();
        Map mapMetas = new HashMap();
        try
        {
            String[] adminCrossStreets = context.getAdminCrossStreets();
            // The first street text is trimmed in the array element itself. The array needs at
            // least one element; an empty one throws ArrayIndexOutOfBoundsException, which the
            // catch below wraps.
            adminCrossStreets[0] = StringUtils.trim(adminCrossStreets[0]);

            double userLat = request.getUserLat();
            double userLon = request.getUserLon();
            STimer.push("AdminCrossStreetSuggestionCommand: Get Street Regions");
            // Regions are chosen from the admin area and the user coordinates, and they bound the
            // street prefix search that follows.
            List<StreetRegion> regions = SuggestionQueryHelper.getStreetRegions(context.getAdminArea(), userLat, userLon, GEOHASH_LEN_5);
            STimer.pop();
            STimer.push("AdminCrossStreetSuggestionCommand: Search Cross Street");

            // 1. search street logic
            if (Region.is(Region.TW))
            {
                mapMetas = AddressSearcherFactory.getStreetSearcher()
                    .getStreetsByPrefix(regions, adminCrossStreets[0], null, context.getAdminArea(), context.getLanguages(), RECALL_SIZE, debugLog);

            }
            else
            {
                mapMetas = AddressSearcherFactory.getStreetSearcher()
                    .getStreetsAllFieldByPrefix(regions, adminCrossStreets[0], request.getSearchMode(), null, context.getAdminArea(), context.getLanguages(), RECALL_SIZE, debugLog);
            }

            STimer.pop();
            STimer.push("AdminCrossStreetSuggestionCommand: Retrieve the cross street");
            // The second street is trimmed when present and is "" otherwise. For example, {"Main",
            // " 5th"} gives "Main" and "5th", while {"Main"} gives "Main" and "".
            List<Suggestion> sugs = SuggestionQueryHelper.retrieveXstreetSuggestions(AddressSearcherFactory.getStreetSearcher(), request, context,
                mapMetas, AddressType.STREET, adminCrossStreets[0], adminCrossStreets.length > 1 ? StringUtils.trim(adminCrossStreets[1]) : "", RECALL_SIZE);
            STimer.pop();

            // A null or empty result adds nothing, and an empty list is still stored.
            if (CollectionUtils.isNotEmpty(sugs))
            {
                crossSuggestions.addAll(sugs);
            }

            // The task type is stamped on the suggestions before they are stored under this
            // command's task type.
            setTaskType(crossSuggestions);
            context.putSuggestionsForTaskType(getTaskType(), crossSuggestions);
        }
        catch (Exception e)
        {
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // The policy answers whether to run, so its result is negated into a skip flag.
        return !policy.runAdminCrossStreetSuggestionCommand(context, request);
    }

    
}
