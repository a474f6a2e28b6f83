/*
 * Loads a region-specific list of ambiguous tagging strings once, when the class is initialised,
 * and answers whether an input exactly matches one of them. The resource path is built from the
 * region current at class load time. Reading failures are printed, and the list then stays empty
 * or partly filled.
 */
package com.fenvovel.query.knowledge.place;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class AmbiguousTagging {
    /**
     * Filled only by the static block below. If the resource is missing, the list stays empty and
     * lookups return false.
     */
    static private List<String> AMBIGUOUS_TAGGING_LIST = new ArrayList<String>();
    static {

        InputStreamReader reader = null;
        try {

            InputStream resourceAsStream = SearchResourceLoader.getResourceAsStream("search/" + Region.getCurrentRegion() + "/knowledge/ambiguous_tagging.txt");

            if (resourceAsStream == null) {
                System.out.println("Please check if current region has the top city config file....");
            } else {
                reader = new InputStreamReader(resourceAsStream, "utf-8");

                LineIterator lineIterator = new LineIterator(reader);
                String line;
                while (lineIterator.hasNext()) {
                    line = lineIterator.nextLine();
                    // Lines are kept verbatim, without trimming, so surrounding whitespace becomes
                    // part of an entry; only zero-length lines are skipped.
                    if (StringUtils.isNotEmpty(line)) {
                        AMBIGUOUS_TAGGING_LIST.add(line);

                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Case-sensitive exact match found by a linear scan of the list. Null or empty input returns
     * false before the list is touched.
     */
    public static boolean containsAmbiguousTagging(final String input) {
        if (StringUtils.isEmpty(input)) {
            return false;
        }
        return AMBIGUOUS_TAGGING_LIST.contains(input);
    }
}
