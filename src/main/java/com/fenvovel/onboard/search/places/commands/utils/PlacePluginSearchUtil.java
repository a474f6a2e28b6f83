/*
 * Looks up place search plugins registered with PlacePluginService by pluggable feature and
 * returns one plugin for each feature. isPluginSearchEnabled reports whether any plugin is
 * registered. The named getters each delegate to getSearchPlugin with a fixed feature.
 */
package com.fenvovel.onboard.search.places.commands.utils;

import com.fenvovel.onboard.commons.searchprocess.plugin.SearchFlowPlugin;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.plugin.PlacePluggableFeature;
import com.fenvovel.onboard.search.places.plugin.PlacePluginService;

import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;

public class PlacePluginSearchUtil
{
    public static boolean isPluginSearchEnabled()
    {
        // True only when the service exists and at least one plugin key is registered.
        return PlacePluginService.getInstance() != null && PlacePluginService.getInstance().getAllPlugins() != null
                && CollectionUtils.isNotEmpty(PlacePluginService.getInstance().getAllPlugins().keySet());
    }

    public static SearchFlowPlugin<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse, PlacePluggableFeature> getSearchPlugin(
            PlacePluggableFeature feature)
    {
        // getInstance() is not null-checked here, so callers rely on isPluginSearchEnabled to
        // confirm that the service exists.
        TreeSet<SearchFlowPlugin<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse, PlacePluggableFeature>> placePluginsSearch =
                PlacePluginService.getInstance().getPlugins(feature);

        // isNotEmpty also handles a null set, which gives null for a feature with no plugins.
        if (CollectionUtils.isNotEmpty(placePluginsSearch))
        {
            // first() gives the lowest element by the TreeSet's ordering, so only that plugin
            // serves the feature.
            return placePluginsSearch.first();
        }

        return null;
    }

    public static SearchFlowPlugin<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse, PlacePluggableFeature> getHEREGasSearchPlugin()
    {
        return getSearchPlugin(PlacePluggableFeature.PLACE_HAC_GAS_SEARCH);
    }

    public static SearchFlowPlugin<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse, PlacePluggableFeature> getHEREParkingSearchPlugin()
    {
        return getSearchPlugin(PlacePluggableFeature.PLACE_HAC_PARKING_SEARCH);
    }

    public static SearchFlowPlugin<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse, PlacePluggableFeature> getHEREPlaceSearchPlugin()
    {
        return getSearchPlugin(PlacePluggableFeature.PLACE_HERE_SEARCH);
    }

    public static SearchFlowPlugin<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse, PlacePluggableFeature> getHEREPlaceDetailPlugin()
    {
        return getSearchPlugin(PlacePluggableFeature.PLACE_DETAIL_SEARCH);
    }

    public static SearchFlowPlugin<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse, PlacePluggableFeature> getOnlineDedupPlugin()
    {
        return getSearchPlugin(PlacePluggableFeature.PLACE_DEDUP_ONLINE);
    }
}
