/*
 * Remembers one query and location pair and reports a skip only when a new pair extends both by
 * prefix, e.g. stored "pi"/"sea" and new "piz"/"seattle". A null argument, or a cache never set,
 * gives false under StringUtils.startsWith.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import org.apache.commons.lang.StringUtils;

public class SkipCommandCache {

    private String query;
    private String location;

    public void setCache(String query, String location) {
        this.location = location;
        this.query = query;
    }

    public boolean skip(String query, String location) {
        if (query == null || location == null) {
            return false;
        }
        boolean bQuery = StringUtils.startsWith(query, this.query);
        boolean bLocation = StringUtils.startsWith(location, this.location);

        if (!bQuery || !bLocation) {
            return false;
        }

        return true;
    }
}
