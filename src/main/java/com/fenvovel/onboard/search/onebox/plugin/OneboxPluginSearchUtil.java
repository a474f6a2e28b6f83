package com.fenvovel.onboard.search.onebox.plugin;

import com.fenvovel.onboard.commons.searchprocess.plugin.SearchFlowPlugin;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;

import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The utility for onebox service plugins.
 * 
 */
public class OneboxPluginSearchUtil {

    /**
     * check if the plugin service is enabled.
     * 
     * @return true if the plugin is enabled, false otherwise
     */
    public static boolean isPluginSearchEnabled() {
        // A null plugin map and a map with no keys both report plugin search as disabled.
        if (OneboxPluginService.getInstance() == null || OneboxPluginService.getInstance().getAllPlugins() == null) {
            return false;
        }
        return CollectionUtils.isNotEmpty(OneboxPluginService.getInstance().getAllPlugins().keySet());
    }

    /**
     * get the corresponding plugin for the feature specified.
     * 
     * @param feature the PluggableFeature in onebox service
     * @return the SearchFlowPlugin for this feature
     */
    @SuppressWarnings("rawtypes")
    public static SearchFlowPlugin<OneboxRequest, OneboxContext, OneboxResponse, OneboxPluggableFeature> getSearchPlugin(
                    OneboxPluggableFeature feature) {
        // CollectionUtils.isNotEmpty treats a null set as empty, so a feature with no registered
        // plugins yields null rather than an exception. When several plugins are registered, only
        // the first in the set's sort order is returned.
        TreeSet<SearchFlowPlugin<OneboxRequest, OneboxContext, OneboxResponse, OneboxPluggableFeature>> tree = OneboxPluginService.getInstance().getPlugins(feature);
        if (CollectionUtils.isNotEmpty(tree)) {
            return tree.first();
        }
        return null;
    }
    
    /**
     * get the corresponding plugin for the online dedup feature.
     * 
     * @return the SearchFlowPlugin for online dedup
     */
    public static SearchFlowPlugin<OneboxRequest, OneboxContext, OneboxResponse, OneboxPluggableFeature> getOnlineDedupPlugin() {
        return getSearchPlugin(OneboxPluggableFeature.DEDUP_ONLINE);
    }

}
