/*
 * Builds the ordered list of place search commands that the sequential flow runs for one request,
 * chosen from request flags and the search type held by the context. An exit-category request, a
 * bounding-box keyword search, an address-filtered keyword search and a landmark-only keyword
 * search each get a short fixed chain. A general keyword search gets a long chain with a nested
 * fuzzy group and far-reaching fallbacks, while category and chain id searches get small chains
 * built around meta search. A context matching none of these yields an empty list.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowSequentialCommand;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Place search flow management entrance
 */
public class PlaceSequentialSearchCommand extends SearchFlowSequentialCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{
    private MetaSearchCommander metaSearchCommander;

    public PlaceSequentialSearchCommand(MetaSearchCommander metaSearchCommander)
    {
        this.metaSearchCommander = metaSearchCommander;
    }

    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getCommandsToRunInSequential(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper)
    {
        List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> searchFlow = new LinkedList<>();

        PlaceSearchRequest request = requestWrapper.getRequest();

        // Checked before the context's search type, so it wins over every other branch.
        if (request.isExitCategorySearch())
        {
            searchFlow.add(new CategoryDetectionCommand(true));
            return searchFlow;
        }

        PlaceSearchContext context = contextWrapper.getContext();
        // A bounding-box keyword search uses a reduced chain with no radius preparation and no
        // landmark, meta or fuzzy steps.
        if (context.isBoundingBoxSearch() && context.isKeywordSearch())
        {
            searchFlow.add(new BrandTagExactCommand());
            searchFlow.add(new PackedExactCommand());
            searchFlow.add(new AcronymCommand());
            searchFlow.add(new KeywordWordgramCommand());
            searchFlow.add(new CategoryWordgramCommand());
            searchFlow.add(new AcronymPrefixCommand());
            searchFlow.add(new BrandTagFuzzyCommand());
            return searchFlow;
        }

        if (context.isKeywordSearch())
        {
            // In non-strict admin mode, an address filter or a geocoder miss limits the whole
            // search to address filtering.
            if (!FeatureManager.isStrictAdmin() && (requestWrapper.getRequest().isFilteredByAddress() || requestWrapper.getRequest().isNoResultFromGeocoder()))
            {
                searchFlow.add(new ExactAddressFilteringSearchCommand());
                return searchFlow;
            }
            else if (searchLandmarkOnly(request, context))
            {
                // A landmark-only filter runs just the airport and landmark exact commands.
                searchFlow.add(new ImportantAirportExactCommand());
                searchFlow.add(new LandmarkExactCommand());
                return searchFlow;
            }
            searchFlow.add(new BrandTagExactCommand());
            searchFlow.add(new SmartRadiusPrepareCommand());

            // Outside that shortcut, address filtering still runs in non-strict admin mode, but
            // only as one step among many.
            if (!FeatureManager.isStrictAdmin())
            {
                searchFlow.add(new ExactAddressFilteringSearchCommand());
            }

            searchFlow.add(new ImportantAirportExactCommand());
            searchFlow.add(new LandmarkExactCommand());
            searchFlow.add(new LandmarkWordgramCommand());
            searchFlow.add(new AirportWordgramCommand());
            searchFlow.add(new AcronymCommand());
            searchFlow.add(new PackedExactCommand());
            searchFlow.add(new PlacePluginSearchCommand(metaSearchCommander));
            searchFlow.add(new PlaceMetaSearchCommand(metaSearchCommander));
            searchFlow.add(new KeywordPrefixCommand());
            searchFlow.add(new KeywordWordgramCommand());
            searchFlow.add(new CategoryWordgramCommand());
            searchFlow.add(new AcronymPrefixCommand());
            searchFlow.add(new BrandTagFuzzyCommand());
            searchFlow.add(new SmartQueryRewriteSearchCommand());
            searchFlow.add(new ExtendRadiusExactMatchCommand());
            searchFlow.add(new SmartRadiusCategorySearchCommand());

            // The fuzzy commands are wrapped in one compound command, so they sit as a single step
            // between the smart-radius category search and the exact-name fallbacks.
            List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> searchFlow_fuzzySearch = new LinkedList<>();
            searchFlow_fuzzySearch.add(new FuzzySearchPrepareCommand());
            searchFlow_fuzzySearch.add(new KeywordWordgramCommandWithSpellCheck());
            searchFlow_fuzzySearch.add(new FuzzyWordGramSearchCommand());
            searchFlow_fuzzySearch.add(new PopularPOIFullTermFuzzyCommand());
            searchFlow_fuzzySearch.add(new FuzzyFullTermSearchCommand());
            searchFlow_fuzzySearch.add(new FuzzySearchPinyinCommand());
            searchFlow_fuzzySearch.add(new FuzzySearchSingleCharacterCommand());

            searchFlow.add(new PlaceFuzzyCompoundSearchCommand(searchFlow_fuzzySearch));

            searchFlow.add(new ExactNameInStateCommand());
            searchFlow.add(new FarAwayExactCommand());
            searchFlow.add(new PartialWordSearchCommand());
            searchFlow.add(new MetaPhoneSearchCommand());
        }
        else if (context.isCategorySearch())
        {
            searchFlow.add(new SmartRadiusPrepareCommand());
            // Brand exact matching is left out of a category search when the request is filtered
            // by address.
            if (!requestWrapper.getRequest().isFilteredByAddress())
            {
                searchFlow.add(new BrandTagExactCommand());
            }
            searchFlow.add(new PlaceMetaSearchCommand(metaSearchCommander));
        }
        else if (context.isChainIdSearch())
        {
            searchFlow.add(new SmartRadiusPrepareCommand());
            searchFlow.add(new PlaceMetaSearchCommand(metaSearchCommander));
            searchFlow.add(new ChainIdSearchCommand());
        }

        return searchFlow;
    }

    /**
     * True only when the sub token type filter has exactly one entry and that entry is LANDMARK. A
     * filter holding LANDMARK plus any other type returns false.
     */
    protected boolean searchLandmarkOnly(PlaceSearchRequest request, PlaceSearchContext context)
    {
        if (CollectionUtils.isNotEmpty(request.getSubTokenTypeFilter()) && request.getSubTokenTypeFilter().size() == 1
                && request.getSubTokenTypeFilter().contains(TokenType.LANDMARK))
        {
            return true;
        }

        return false;
    }
}
