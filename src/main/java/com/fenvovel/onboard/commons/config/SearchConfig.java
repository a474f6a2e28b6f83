package com.fenvovel.onboard.commons.config;

import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.search.commons.types.SearchMode;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import org.apache.commons.lang.StringUtils;

public class SearchConfig {
    private static Config conf = loadConfig();

    private static Config loadConfig() {
        // The lowercased region name becomes the IdConfig prefix, so "<region>.<key>" overrides
        // "<key>".
        String region = StringUtils.lowerCase(SearchRuntime.getRegion().name());
        String programId = StringUtils.lowerCase(SearchRuntime.getProgram().getConfigId());

        ClassLoader classLoader = SearchConfig.class.getClassLoader();
        conf = ConfigFactory.load(classLoader, "engine/default.conf");
        // Each later file takes precedence over the ones before it: cloud over engine over
        // default.
        conf = ConfigFactory.load(classLoader, "engine/" + programId + "/engine.conf").withFallback(conf);
        if (SearchRuntime.getSearchMode() == SearchMode.Cloud) {
            conf = ConfigFactory.load(classLoader, "engine/" + programId + "/engine.cloud.conf").withFallback(conf);
        }
        return new IdConfig(region, conf);
    }

    public static Config reload() {
        conf = loadConfig();
        return conf;
    }

    public static Config load(Config config) {
        // The new config takes precedence over the current one. The merged result is a plain
        // Config, so region-prefixed overrides stop applying after this call. The fallback is the
        // current tree (root), as Typesafe Config merges only its own value types.
        conf = ConfigFactory.load(config).withFallback(conf.root());
        return conf;
    }

    public static Config getConf() {
        return conf;
    }
}
