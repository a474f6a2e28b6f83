/*
 * Loads a per-region list of top queries, one entry per non-blank trimmed line of a UTF-8
 * resource, into a case-insensitive sorted set. isBrand then checks membership for a trimmed
 * string. release empties the set, and initialize can fill it again.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class TopBrandParser implements Searcher {
    private Set<String> set;

    public TopBrandParser() {
        // Case-insensitive ordering makes "Nike" and "nike" one entry and lets isBrand match
        // regardless of case.
        set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    }

    @Override
    public synchronized void initialize() throws Exception {
        // The resource path depends on the current region's name, so each region reads its own
        // topquery.txt.
        LineIterator iterator = IOUtils.lineIterator(SearchResourceLoader.getResourceAsStream("search/" + Region.getCurrentRegion().name() + "/topquery.txt"), "UTF-8");

        try {
            while (iterator.hasNext()) {
                String line = StringUtils.trimToEmpty(iterator.nextLine());

                if (StringUtils.isNotEmpty(line)) {
                    set.add(line);
                }
            }
        } finally {
            // Closing in finally releases the underlying stream even when reading a line fails.
            iterator.close();
        }
    }

    @Override
    public synchronized void release() throws Exception {
        set.clear();
    }

    public synchronized boolean isBrand(String str) {
        // Null and whitespace-only input become "". That never matches, because blank lines are
        // never added.
        str = StringUtils.trimToEmpty(str);
        return set.contains(str);
    }

    @Override
    public String getVersion() {
        return "";
    }
}
