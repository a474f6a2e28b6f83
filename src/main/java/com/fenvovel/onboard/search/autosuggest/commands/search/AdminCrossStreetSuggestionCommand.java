/*
 * Builds street-intersection suggestions from the pair of cross-street names that earlier steps
 * stored in the suggestion context. It settles the request language and country, and standardises
 * the street text for English. It then looks up the street index areas around the user inside the
 * context's admin area and runs one of three street-searcher calls, chosen by region and context
 * languages. SuggestionQueryHelper turns the matched streets into suggestions, which are tagged
 * and stored in the context under ADMIN_CROSS_STREET. Any failure inside the search is rethrown as
 * a SearchFlowException.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.QueryUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class AdminCrossStreetSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand
{
    @Override
    protected TaskType getTaskType()
    {
        return TaskType.ADMIN_CROSS_STREET;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responsePairList)
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // The policy answers whether the command should run, so its result is negated to mean
        // "skip".
        return !policy.runAdminCrossStreetSuggestionCommand(context, request);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        boolean useSparseVector = false;
        List<Suggestion> placeResponseList = new ArrayList<>();
        Map<Integer, List<String>> queryKeyWordsMap = new HashMap<>();
        // The locale language wins. Only when it is empty is the first primary language from the
        // language context used, so that list must be non-empty in that case.
        String requestLanguage = StringUtils.isNotEmpty(request.getLocale().getLanguage()) ?
                request.getLocale().getLanguage() :
                request.getLanguageContext().getPrimaryLanguages().get(0);
        // Unlike the language, the country is checked only for null. An empty locale country is
        // therefore kept and does not fall back to the location context.
        String country = request.getLocale().getCountry() != null ?
                request.getLocale().getCountry() :
                request.getLocationContext().getCountry();
        try
        {
            // Index 1 is read only when present; otherwise the second street is empty.
            String[] adminCrossStreets = context.getAdminCrossStreets();
            // Element 0 is read unconditionally, so the array needs at least one entry. An empty
            // or null array throws here, and the catch below turns that into a
            // SearchFlowException.
            String adminCrossStreet1 = StringUtils.trim(adminCrossStreets[0]);
            String adminCrossStreet2 = adminCrossStreets.length > 1 ? StringUtils.trim(adminCrossStreets[1]) : "";
            // Only English requests are standardised. The second street is passed through as well,
            // even when it is the empty string.
            if (ACLanguage.parse(requestLanguage).equals(ACLanguage.ENGLISH))
            {
                adminCrossStreet1 = QueryUtil.getStdStreetQuery(adminCrossStreet1, requestLanguage, country);
                adminCrossStreet2 = QueryUtil.getStdStreetQuery(adminCrossStreet2, requestLanguage, country);
            }
            double centerLat = request.getUserLat();
            double centerLon = request.getUserLon();

            STimer.push("AdminCrossStreetSuggestionCommand: Get Street Regions");
            // The null address type applies no type filter. The areas come from the admin area
            // plus the user's position.
            List regions = SuggestionQueryHelper.getStreetIndexAreasFilter(context.getAdminArea(), centerLat, centerLon, null);
            STimer.pop();

            STimer.push("AdminCrossStreetSuggestionCommand: Search Cross Street");

            Map xStreets = null;
            // For TW with ENG, both street strings are rebuilt from the raw, untrimmed array
            // entries by the common-word-replace query. This discards the English standardisation
            // above, and it is the only branch that searches on both streets.
            if (Region.is(Region.TW) && context.getLanguages().contains("ENG")) {
                adminCrossStreet1 = QueryUtil.getStdStreetCommonWordReplaceBodyQuery(adminCrossStreets[0], requestLanguage, country);
                adminCrossStreet2 = QueryUtil.getStdStreetCommonWordReplaceBodyQuery(adminCrossStreets.length > 1 ? adminCrossStreets[1] : "", requestLanguage, country);
                xStreets = AreaAddressSearcherFactory.getStreetSearcher().getXStreetsByPrefix(regions, adminCrossStreet1, adminCrossStreet2, null, context.getAdminArea(), context.getLanguages(), CROSS_STREET_RECALL_SIZE, useSparseVector);
            }
            else if(!Region.is(Region.TW) && (!Region.is(Region.CN) || context.getLanguages().contains("SZM")))
            {
                xStreets = AreaAddressSearcherFactory.getStreetSearcher().getStreetsAllFieldByPrefix(regions, adminCrossStreet1, request.getSearchMode(), null, context.getAdminArea(), context.getLanguages(), CROSS_STREET_RECALL_SIZE, useSparseVector);
            }
            else
            {
                // Reached for TW without ENG and for CN without SZM. It does a plain prefix search
                // on the first street only.
                xStreets = AreaAddressSearcherFactory.getStreetSearcher().getStreetsByPrefix(regions, adminCrossStreet1, null, context.getAdminArea(), context.getLanguages(), CROSS_STREET_RECALL_SIZE, useSparseVector);
            }
            STimer.pop();

            STimer.push("AdminCrossStreetSuggestionCommand: Retrieve the cross street");
            // The second street is sent only when the context held two entries, and otherwise as
            // "". The first street is the possibly rewritten value from the branches above.
            List<Suggestion> responseList = SuggestionQueryHelper
                    .retrieveXstreetSuggestions(AreaAddressSearcherFactory.getStreetSearcher(), request, context, xStreets, AddressType.STREET, adminCrossStreet1, adminCrossStreets.length > 1 ?
                            StringUtils.trim(adminCrossStreet2) :
                            "", CROSS_STREET_RECALL_SIZE);

            STimer.pop();

            if (CollectionUtils.isNotEmpty(responseList))
            {
                placeResponseList.addAll(responseList);
            }
            // Each suggestion is tagged through setTaskType before the list is stored.
            setTaskType(placeResponseList);
            // The list is stored even when empty, so later steps always find an entry for this
            // task type after a successful run.
            context.putSuggestionsForTaskType(getTaskType(), placeResponseList);
        } catch (Exception e)
        {
            // Checked and runtime exceptions alike, including bad array input, are wrapped with
            // their message.
            throw new SearchFlowException(e, e.getMessage());
        }
    }
}
