package com.fenvovel.onboard.commons.searchprocess.plugin;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;

import java.util.List;

import org.apache.commons.lang.ObjectUtils;

/**
 * The basic plugin interface of search flow engine. All plugin should extend
 * this class.
 *
 * @param REQ
 *              the request or query of client.
 * @param CTX
 *              the context of engine.
 * @param RESP
 *              the response object of engine.
 * @param FEATURE
 *              the feature group
 */
public abstract class SearchFlowPlugin<REQ, CTX, RESP, FEATURE> implements
		Comparable<SearchFlowPlugin<REQ, CTX, RESP, FEATURE>> {

	/**
	 * The group of this plugin. Same type of plugin should be grouped by
	 * feature.
	 *
	 * @return
	 */
	public abstract FEATURE getFeature();

	/**
	 * The name of this plugin, used as the timer node name.
	 *
	 * @return
	 */
	public abstract String getPluginName();

	/**
	 * The execute order in the same group. The lower number, the higher
	 * priority.
	 *
	 * @return
	 */
	public int getPluginPriority() {
		// Default priority. Plugins that return a lower number run earlier within their feature.
		return 100;
	}

	/**
	 * The commands this plugin executes, in order.
	 *
	 * @return
	 */
	public abstract List<SearchFlowCommand<REQ, CTX, RESP>> getPluginCommands(
			RequestWrapper<REQ> req, ContextWrapper<CTX> ctx,
			ResponseWrapper<RESP> resp);

	/**
	 * Runs the commands returned by <code>getPluginCommands</code> unless the
	 * plugin is skipped, and records the time and any failure into the thread
	 * timer.
	 *
	 * @param req
	 * @param ctx
	 */
	public void execute(RequestWrapper<REQ> req, ContextWrapper<CTX> ctx,
			ResponseWrapper<RESP> resp) throws SearchFlowException {
		String pluginName = getPluginName();
		// Pushed before the try so that the pop in finally always matches it, including when the
		// plugin is skipped. With no timer bound to the thread, both calls do nothing.
		STimer.push(pluginName);
		try {
			if (isSkipped(req, ctx, resp))
				return;
			List<SearchFlowCommand<REQ, CTX, RESP>> cmds = getPluginCommands(
					req, ctx, resp);
			// A null command list means there is nothing to run, the same as an empty list.
			if (cmds != null)
				for (SearchFlowCommand<REQ, CTX, RESP> cmd : cmds) {
					cmd.execute(req, ctx, resp);
				}
		} catch (Exception e) {
			// An exception from the skip check or from any command stops the remaining commands
			// and is not rethrown. It is stored as a VERBOSE value, so it shows up only when the
			// current timer's level is VERBOSE.
			STimer.verbose(pluginName + " exceution failed", e.getMessage());
		} finally {
			STimer.pop();
		}
	}

	/**
	 * To determine whether plugin should be skipped. Return true plugin skipped.
	 *
	 * @param req
	 * @param ctx
	 * @param resp
	 * @return
	 */
	public abstract boolean isSkipped(RequestWrapper<REQ> req,
			ContextWrapper<CTX> ctx, ResponseWrapper<RESP> resp);

	@Override
	public int compareTo(SearchFlowPlugin<REQ, CTX, RESP, FEATURE> o) {
		// A null argument sorts after this plugin.
		if (o == null)
			return -1;
		// Equal priorities fall back to the plugin name, so a TreeSet treats two plugins of the same
		// feature as one element only when both their priority and their name are equal.
		int diff = this.getPluginPriority() - o.getPluginPriority();
		return diff != 0 ? diff : ObjectUtils.compare(this.getPluginName(), o.getPluginName());
	}
}
