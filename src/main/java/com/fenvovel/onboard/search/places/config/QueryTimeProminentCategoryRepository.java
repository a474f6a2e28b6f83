/*
 * An eagerly created singleton that reads "key:category,category" lines from a UTF-8 classpath
 * resource when the class is initialized. getProminentCategoryList then looks up the entry for the
 * current program and region, which it gets from the index meta info service. Lines starting with
 * '#' are skipped, and keys are lowercased while category values are kept as written. A program
 * and region with no entry get an empty list.
 */
package com.fenvovel.onboard.search.places.config;

import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

/**
 * Holds the prominent categories of each program and region, loaded from query time data.
 * The list can be empty for a program and region without an entry.
 *
 *
 */
public class QueryTimeProminentCategoryRepository {
    /**
     * Keys are lowercase "program-region" strings. Values are fixed-size lists backed by the split
     * array.
     */
    private Map<String, List<String>> prominentCategoryByRegion = new HashMap<String, List<String>>();
    /**
     * Created during class initialization, so the file is read on first use of the class.
     */
    private static QueryTimeProminentCategoryRepository instance = new QueryTimeProminentCategoryRepository();

    private QueryTimeProminentCategoryRepository() {
        loadFromFile();
    }

    public static QueryTimeProminentCategoryRepository getInstance() {
        return instance;
    }


    private void loadFromFile() {
        InputStream inputStream = QueryTimeProminentCategoryRepository.class.getClassLoader().getResourceAsStream("search/query_time_prominent_category.txt");
        LineIterator lineIterator = null;

        try {
            lineIterator = new LineIterator(new InputStreamReader(inputStream, "UTF-8"));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // If building the reader failed with one of the caught exceptions, lineIterator stays
        // null, the loop is skipped and the map stays empty.
        try {
            while (lineIterator != null && lineIterator.hasNext()) {
                String line = lineIterator.nextLine();
                if (line.startsWith("#")) {
                    continue;
                }

                // The line splits at its first colon. For example "Prog-NA:cafe,bar" gives key
                // "prog-na" and value [cafe, bar]. Categories are not trimmed, and a later line
                // with the same key replaces the earlier one.
                String key = line.substring(0, line.indexOf(":")).toLowerCase(Locale.ROOT);
                String[] value = line.substring(line.indexOf(":") + 1).split(",");
                prominentCategoryByRegion.put(key, Arrays.asList(value));
            }
        } finally {
            LineIterator.closeQuietly(lineIterator);
            IOUtils.closeQuietly(inputStream);
        }
    }

    public List<String> getProminentCategoryList() {
        String program = ServiceFactory.getIndexMetaInfoService().getProgram();
        String region = ServiceFactory.getIndexMetaInfoService().getRegion().getRegionName();
        // For example program "P" and region "NA" give the key "p-na".
        String key = (program + "-" + region).toLowerCase(Locale.ROOT);
        if (prominentCategoryByRegion.containsKey(key)) {
            return prominentCategoryByRegion.get(key);
        } else {
            // An immutable empty list, so callers cannot add to it.
            return Collections.emptyList();
        }
    }
}
