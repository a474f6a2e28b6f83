package com.fenvovel.onboard.commons.searchprocess.plugin;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 *
 * @param REQ
 *              source request type
 * @param CTX
 *              context type
 * @param RESP
 *              result type
 * @param FEATURE
 *              plugin featur
 */
public abstract class SearchFlowPluginService<REQ, CTX, RESP, FEATURE> {

	/**
	 * One TreeSet per feature, ordered by SearchFlowPlugin.compareTo, so iteration goes from
	 * lowest to highest priority number.
	 */
	private Map<FEATURE, TreeSet<SearchFlowPlugin<REQ, CTX, RESP, FEATURE>>> plugins = new HashMap<FEATURE, TreeSet<SearchFlowPlugin<REQ, CTX, RESP, FEATURE>>>();

	/**
	 * registration process
	 *
	 * @param plugin
	 *              plugin to be registered
	 * @return false if registration failed
	 */
	public boolean register(SearchFlowPlugin<REQ, CTX, RESP, FEATURE> plugin) {
		if (plugin == null || plugin.getFeature() == null)
			return false;
		FEATURE feature = plugin.getFeature();
		TreeSet<SearchFlowPlugin<REQ, CTX, RESP, FEATURE>> featureplugins = plugins
				.get(feature);
		// The set for a feature is created when its first plugin is registered.
		if (featureplugins == null) {
			featureplugins = new TreeSet<SearchFlowPlugin<REQ, CTX, RESP, FEATURE>>();
			plugins.put(feature, featureplugins);
		}
		// If a plugin with the same priority and name is already in the set, add keeps the existing
		// one, and this method still returns true.
		featureplugins.add(plugin);
		return true;
	}

	/**
	 * unregistration process
	 *
	 * @param plugin
	 *              plugin to be unregistered
	 * @return false if plugin is null or feature is null.
	 */
	public boolean unregister(SearchFlowPlugin<REQ, CTX, RESP, FEATURE> plugin) {
		if (plugin == null || plugin.getFeature() == null)
			return false;
		FEATURE feature = plugin.getFeature();
		TreeSet<SearchFlowPlugin<REQ, CTX, RESP, FEATURE>> featureplugins = plugins
				.get(feature);
		// TreeSet.remove matches by compareTo, so the stored plugin with the same priority and name
		// is removed only when it is this instance. Returns true even when nothing was removed.
		if (featureplugins != null && featureplugins.ceiling(plugin) == plugin)
			featureplugins.remove(plugin);
		return true;
	}

	/**
	 * Returns the live map, so changes made by the caller alter the registry.
	 */
	public Map<FEATURE, TreeSet<SearchFlowPlugin<REQ, CTX, RESP, FEATURE>>> getAllPlugins() {
		return plugins;
	}

	/**
	 * Get all plugins of given feature
	 *
	 * @param feature
	 * @return order list
	 */
	public TreeSet<SearchFlowPlugin<REQ, CTX, RESP, FEATURE>> getPlugins(
			FEATURE feature) {
		if (plugins == null)
			return null;
		// Null when no plugin was ever registered for this feature.
		return plugins.get(feature);
	}
}
