/*
 * Runs the place search plugin from PlacePluginSearchUtil as a side search whose results are kept
 * apart from the main candidates. It swaps an empty candidate list into the context and lets the
 * plugin fill it. It then tags those results with the cloud match type, stores them under the
 * plugin's name, and restores the original candidates. The step is skipped when plugin search is
 * disabled, for polygon searches, and for gas, parking or gas brand requests, which are judged
 * with the same configuration and logic PlaceMetaSearchCommand uses.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.plugin.SearchFlowPlugin;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.PlacePluginSearchUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class PlacePluginSearchCommand
    extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{
    /**
     * Supplies the configured gas category, gas brand and parking category ids, which only the
     * skip tests use.
     */
    private MetaSearchCommander metaSearchCommander;

    public PlacePluginSearchCommand(MetaSearchCommander metaSearchCommander)
    {
        this.metaSearchCommander = metaSearchCommander;
    }

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> request,
            ContextWrapper<PlaceSearchContext> context, ResponseWrapper<PlaceSearchResponse> response)
            throws SearchFlowException
    {
        SearchFlowPlugin herePlaceSearchPlugin = PlacePluginSearchUtil.getHEREPlaceSearchPlugin();
        // A missing plugin ends the step and leaves the context unchanged.
        if (herePlaceSearchPlugin == null)
        {
            return;
        }

        PlaceSearchContext contextObj = context.getContext();

        // The candidates are copied and an empty list is swapped in. After the plugin runs, the
        // context's list therefore holds only the plugin's results.
        List<POI> backupCandidates = new ArrayList<POI>(contextObj.getCandidates());
        contextObj.setCandidates(new ArrayList<POI>());

        // The plugin fills the context's now-empty candidate list. If it leaves the list null,
        // nothing is tagged or recorded below, but the backup is still restored.
        herePlaceSearchPlugin.execute(request, context, response);

        //mark match type
        if (contextObj.getCandidates() != null)
        {
            for (POI poi : contextObj.getCandidates())
            {
                poi.setMatchType(MatchType.HERE_CLOUD);
            }
            // The results are stored under the plugin name instead of being merged into the main
            // candidates.
            contextObj.addPluginSearchCandidate(herePlaceSearchPlugin.getPluginName(), contextObj.getCandidates());
        }

        // Restoring last means that commands after this one see exactly the candidates present
        // before it, in the same order.
        contextObj.setCandidates(backupCandidates);
    }


    /**
     * True only when both lists are non-empty and every requested category id is a configured gas
     * category. Unlike the version in PlaceMetaSearchCommand, it logs nothing.
     */
    private boolean isGasSearch(Collection<Integer> requestCategoryIds)
    {
        Collection<Integer> gasCatIds = metaSearchCommander.getGasCategoryIds();
        if (CollectionUtils.isNotEmpty(requestCategoryIds) && CollectionUtils.isNotEmpty(gasCatIds))
        {
            for (Integer catId : requestCategoryIds)
            {
                if (!gasCatIds.contains(catId))
                {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Applies the same test as isGasSearch against the configured parking categories.
     */
    private boolean isParkingSearch(Collection<Integer> requestCategoryIds)
    {
        Collection<Integer> parkingCatIds = metaSearchCommander.getParkingCategoryIds();
        if (CollectionUtils.isNotEmpty(requestCategoryIds)
                && CollectionUtils.isNotEmpty(parkingCatIds))
        {
            for (Integer catId : requestCategoryIds)
            {
                if (!parkingCatIds.contains(catId))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Collects numeric ids from the context's chain ids and the keys of the query identifier's
     * chain id configuration. It requires at least one id, a non-empty gas brand configuration,
     * and every id in it. Chain ids {"12"} against brands {12} give true, while {"12", "99"} give
     * false.
     */
    private boolean isGasBrandSearch(PlaceSearchContext placeSearchContext){
        Set<Integer> requestBrandIds = new HashSet<Integer>();
        if (CollectionUtils.isNotEmpty(placeSearchContext.getChainIds())) {
            requestBrandIds = convertToIntegerAddAll(placeSearchContext.getChainIds(), requestBrandIds);
        }
        //from queryIdentifier
        if (placeSearchContext.getQueryIdentifier() != null && MapUtils.isNotEmpty(placeSearchContext.getQueryIdentifier().getChainIdConf())) {
            requestBrandIds = convertToIntegerAddAll(placeSearchContext.getQueryIdentifier().getChainIdConf().keySet(), requestBrandIds);
        }

        if (CollectionUtils.isNotEmpty(requestBrandIds))
        {
            Collection<Integer> brandIds = metaSearchCommander.getGasBrandIds();
            if (CollectionUtils.isNotEmpty(brandIds))
            {
                for (Integer brandId : requestBrandIds)
                {
                    if (!brandIds.contains(brandId))
                    {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Changes and returns the given set, creating one when null is passed. Strings that cannot be
     * parsed are skipped.
     */
    private Set<Integer> convertToIntegerAddAll(Set<String> brandIdstr, Set<Integer> requestBrandIds)
    {
        if (CollectionUtils.isNotEmpty(brandIdstr))
        {
            if (requestBrandIds == null) {
                requestBrandIds = new HashSet<Integer>();
            }
            for (String strBrandId : brandIdstr) {
                try
                {
                    int brandId = Integer.parseInt(strBrandId);
                    requestBrandIds.add(brandId);
                }
                catch (Exception e)
                {
                    continue;
                }
            }
        }
        return requestBrandIds;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper))
        {
            return true;
        }

        if(!PlacePluginSearchUtil.isPluginSearchEnabled())
        {
            return true;
        }

        PlaceSearchContext contextObj = contextWrapper.getContext();

        if (requestWrapper.getRequest().isPolygonSearch()) {
            return true;
        }

        Set<Integer> requestCategoryIds = contextObj.getExpendedCatIds();
        // These are the tests PlaceMetaSearchCommand uses to send requests to its gas and parking
        // commands, so such requests get no plugin search.
        if (isGasSearch(requestCategoryIds) || isParkingSearch(requestCategoryIds) || isGasBrandSearch(contextObj))
        {
            return true;
        }

        return false;
    }

}
