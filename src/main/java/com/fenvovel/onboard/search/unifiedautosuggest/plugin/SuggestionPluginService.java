/*
 * Provides one shared plugin service for the suggestion flow and finds the plugin registered for a
 * given feature. The holder class creates the instance lazily on the first call to getInstance.
 * Both the static lookup and the instance lookup go through that instance's inherited getPlugins.
 * When several plugins share a feature, the set's own ordering decides which one is used.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.plugin;

import com.fenvovel.onboard.commons.searchprocess.plugin.SearchFlowPlugin;
import com.fenvovel.onboard.commons.searchprocess.plugin.SearchFlowPluginService;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;

import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;

public class SuggestionPluginService
        extends SearchFlowPluginService<SuggestionRequest, SuggestionContext, SuggestionResponse, SuggestionPluggableFeature>
{
    /**
     * The JVM initializes the nested holder class only on first use, so the instance is built at
     * that moment, and class initialization guarantees a single instance.
     */
    public static SuggestionPluginService getInstance()
    {
        return SuggestionPluginServiceLazyHolder.INSTANCE;
    }

    public static SearchFlowPlugin<SuggestionRequest, SuggestionContext, SuggestionResponse, SuggestionPluggableFeature> getSearchPlugin(
            SuggestionPluggableFeature feature)
    {
        TreeSet<SearchFlowPlugin<SuggestionRequest, SuggestionContext, SuggestionResponse, SuggestionPluggableFeature>> plugins = getInstance()
                .getPlugins(feature);
        // A null set and an empty set both lead to a null return, so callers must check the result
        // before using it.
        if (CollectionUtils.isNotEmpty(plugins))
        {
            // first() gives the lowest element under the TreeSet's ordering, so only one plugin
            // per feature takes effect.
            return plugins.first();
        }
        return null;
    }

    /**
     * This is an instance-level shortcut that delegates to the static lookup with the DEDUP_ONLINE
     * key.
     */
    public SearchFlowPlugin<SuggestionRequest, SuggestionContext, SuggestionResponse, SuggestionPluggableFeature> getOnlineDedupPlugin()
    {
        return getSearchPlugin(SuggestionPluggableFeature.DEDUP_ONLINE);
    }

    private static class SuggestionPluginServiceLazyHolder
    {
        private final static SuggestionPluginService INSTANCE = new SuggestionPluginService();
    }
}
