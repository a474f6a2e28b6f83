/*
 * Suggests chain names near the user for categories the query matches with a confidence of at
 * least 0.75. The qualifying category IDs go into a CHAIN-type place-discovery request, which
 * ChainDiscoveryCommand runs. Each returned brand's name becomes a suggestion through the
 * inherited chain-label builder, so it carries CHAIN_LABEL_LOCAL. Discovery timeouts and flow
 * errors give an empty list instead of an error. The search is skipped only when the partial
 * category confidence list is empty.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.entity.service.model.v4.EntityBrand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowTimeoutException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.places.PlaceDiscoverContext;
import com.fenvovel.onboard.search.places.PlaceDiscoverRequest;
import com.fenvovel.onboard.search.places.PlaceDiscoverResponse;
import com.fenvovel.onboard.search.places.commands.ChainDiscoveryCommand;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class LocalChainDiscoveryCommand extends LocalChainLabelSuggestionCommand {


    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        SuggestionCandidates suggestionCandidates = new SuggestionCandidates();

        try {
            List<CategoryConfidence> catConfList = context.getPlaceQueryIdentifier()
                    .getPartialCategoryConfList();
            List<Integer> highCatIdList = new ArrayList<>();
            for (CategoryConfidence conf : catConfList) {
                // The inclusive 0.75 threshold is a literal here, and the IDs are kept as integers
                // for the discovery request.
                if (conf.getConfidence() >= 0.75) {
                    highCatIdList.add(conf.getCategory().getCategoryId());
                }
            }

            // When no category qualifies, no group is added and the candidates object is returned
            // with no groups.
            if (highCatIdList.size() > 0) {
                List<Suggestion> suggestionList = dicoveryChain(request, highCatIdList);
                SuggestionGroup suggestionGroup = new SuggestionGroup(suggestionList, getTaskType());
                suggestionCandidates.addGroup(suggestionGroup);
            }
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
        return suggestionCandidates;
    }

    /**
     * Builds fresh request, context and response wrappers, runs ChainDiscoveryCommand on them
     * synchronously, then reads the brand list back from the response.
     */
    protected List<Suggestion> dicoveryChain(SuggestionRequest request, List<Integer> highCatIdList) {
        PlaceDiscoverRequest placeDiscoverRequest = new PlaceDiscoverRequest();
        placeDiscoverRequest.setCatIds(highCatIdList);
        placeDiscoverRequest.setUserLat(request.getUserLat());
        placeDiscoverRequest.setUserLon(request.getUserLon());
        placeDiscoverRequest.setLocale(request.getLocale());
        // Asks for at most ten chains within 16093.44 metres, which is ten miles, of the user's
        // position.
        placeDiscoverRequest.setNumber(10);
        placeDiscoverRequest.setRadiusInMeter(16093.44);
        placeDiscoverRequest.setPlaceDiscoverType(PlaceDiscoverContext.PlaceDiscoverType.CHAIN);

        RequestWrapper<PlaceDiscoverRequest> requestWrapper = new RequestWrapper<>();
        requestWrapper.setRequest(placeDiscoverRequest);

        PlaceDiscoverContext placeDiscoverContext = new PlaceDiscoverContext();
        // The CHAIN discovery type is set on both the request and the context.
        placeDiscoverContext.setPlaceDiscoverType(PlaceDiscoverContext.PlaceDiscoverType.CHAIN);

        ContextWrapper<PlaceDiscoverContext> contextWrapper = new ContextWrapper<>();
        contextWrapper.setContext(placeDiscoverContext);

        PlaceDiscoverResponse placeDiscoverResponse = new PlaceDiscoverResponse();

        ResponseWrapper<PlaceDiscoverResponse> responseWrapper = new ResponseWrapper<>();
        // The discovery command writes its results into this response, which is read back through
        // the wrapper.
        responseWrapper.setResponse(placeDiscoverResponse);

        ChainDiscoveryCommand chainDiscoveryCommand = new ChainDiscoveryCommand();
        try {
            chainDiscoveryCommand.execute(requestWrapper, contextWrapper, responseWrapper);
            PlaceDiscoverResponse dicoveryResponse = responseWrapper.getResponse();
            List<EntityBrand> entityBrandList = dicoveryResponse.getEntityBrandList();

            if (CollectionUtils.isNotEmpty(entityBrandList)) {
                List<Suggestion> suggestionList = new ArrayList<>();
                for (EntityBrand brand : entityBrandList) {
                    // Brands are added in returned order without the contains check, each with the
                    // UNKNOWN parser source and a capitalized label.
                    suggestionList.add(buildChainLabelSuggestion(brand.getBrand().getBrandName()));
                }
                return suggestionList;
            } else {
                return Collections.emptyList();
            }
        } catch (SearchFlowTimeoutException e) {
            return Collections.emptyList();
        } catch (SearchFlowException e) {
            return Collections.emptyList();
        }
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionContext context = contextWrapper.getContext();
        // Skips only when the list is empty. A non-empty list with no entry at 0.75 or above still
        // runs generateSuggestions, which then adds no group.
        return CollectionUtils.isEmpty(
                context.getPlaceQueryIdentifier().getPartialCategoryConfList());
    }
}
