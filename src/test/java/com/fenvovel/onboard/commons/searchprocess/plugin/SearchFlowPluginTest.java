/*
 * Registers two plugins on one service and checks that getPlugins keeps both. The plugins share
 * the feature "search" and differ only by name. They return no commands and are never skipped, so
 * only registration and lookup by feature are exercised.
 */
package com.fenvovel.onboard.commons.searchprocess.plugin;

import static org.junit.Assert.assertEquals;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;

import java.util.List;

import org.junit.Test;

/**
 * Plugins registered for one feature are all kept, ordered by priority.
 */
public class SearchFlowPluginTest {

    /**
     * Every plugin built here reports the same feature, and none sets a priority, so any two
     * collide on feature and on whatever priority the type gives by default.
     */
    private static SearchFlowPlugin<Object, Object, Object, String> plugin(final String name) {
        return new SearchFlowPlugin<Object, Object, Object, String>() {
            public String getFeature() { return "search"; }
            public String getPluginName() { return name; }
            public List<SearchFlowCommand<Object, Object, Object>> getPluginCommands(RequestWrapper<Object> req,
                    ContextWrapper<Object> ctx, ResponseWrapper<Object> resp) { return null; }
            public boolean isSkipped(RequestWrapper<Object> req, ContextWrapper<Object> ctx,
                    ResponseWrapper<Object> resp) { return false; }
        };
    }

    @Test
    public void twoPluginsOfOneFeatureWithTheDefaultPriorityAreBothKept() {
        SearchFlowPluginService<Object, Object, Object, String> service =
                new SearchFlowPluginService<Object, Object, Object, String>() {};
        service.register(plugin("first"));
        service.register(plugin("second"));
        // A count of 2 shows the second registration is kept beside the first rather than
        // replacing it, though both have the same feature and priority.
        assertEquals(2, service.getPlugins("search").size());
    }
}
