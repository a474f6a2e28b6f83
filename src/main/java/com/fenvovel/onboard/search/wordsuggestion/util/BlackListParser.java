/*
 * Holds a lazily built set of normalized blacklist terms read from the comma-separated
 * WordSuggestionConfig blacklist, and answers membership for a query normalized the same way.
 * getInstance loads the set once under the instance lock; isInBlackList only reads it.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.onboard.search.wordsuggestion.config.WordSuggestionConfig;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class BlackListParser {
    private boolean isInitialized = false;
    private Set<String> blacklist = new HashSet<>();

    private BlackListParser() {

    }

    /**
     * When the config value is null nothing is added, yet getInstance still marks the parser
     * initialized, so the set stays empty and is not read again.
     */
    private void loadConfiguration() {
        String tempStr = WordSuggestionConfig.getBlacklist();
        if (tempStr == null) {
            return;
        }

        String[] items = StringUtils.split(tempStr, ",");
        for (String item : items) {
            item = item.trim();
            String normStr = Util.normalize4IndexBuilding(item);
            blacklist.add(normStr);
        }
        isInitialized = true;
    }

    public static BlackListParser getInstance() {
        BlackListParser parser = Holder.INSTANCE;
        synchronized (parser) {
            if (!parser.isInitialized) {
                parser.loadConfiguration();
                parser.isInitialized = true;
            }
        }

        return parser;
    }

    public boolean isInBlackList(String query) {
        String normQuery = Util.normalize4IndexBuilding(query);
        return blacklist.contains(normQuery);
    }

    private static class Holder {
        public static final BlackListParser INSTANCE = new BlackListParser();
    }
}
