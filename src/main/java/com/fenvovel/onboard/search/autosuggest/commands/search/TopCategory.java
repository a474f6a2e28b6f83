/*
 * Loads a list of top category names from the current region's TopCategory.txt resource when the
 * class is constructed. Each line is lowercased and split on commas. A line must yield exactly two
 * non-empty fields, and the first field is kept. For example, the line Restaurant,5 adds
 * restaurant. Lines of any other shape are printed and skipped. A null resource stream makes the
 * reader constructor throw NullPointerException, which is caught and leaves the list empty.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

/**
 *
 * TopCategory
 * loads the top categories from search/{region}/TopCategory.txt
 *
 */
public class TopCategory {

    private static final String TOP_CATEGORY_PATH_ROOT = "search/";
    private static final String TOP_CATEGORY_PATH_FILE = "TopCategory.txt";
    private static final String TOP_CATEGORY_FILE_CATEGORY_SEPARATOR = ",";

    private List<String> topCategories;
    public TopCategory() {
        topCategories = new ArrayList<>();
        LineIterator line = null;
        try {
            line = new LineIterator(new InputStreamReader(SearchResourceLoader.getResourceAsStream(TOP_CATEGORY_PATH_ROOT + Region.getCurrentRegion() + "/" + TOP_CATEGORY_PATH_FILE)));
            while (line.hasNext()) {
                String currentLine = line.nextLine();
                // StringUtils.split drops empty fields, so a,,b yields two values and is accepted,
                // while a line with a trailing comma yields one value and is rejected.
                String[] values = StringUtils.split(currentLine.toLowerCase(Locale.ROOT), TOP_CATEGORY_FILE_CATEGORY_SEPARATOR);
                if (values.length != 2) {
                    System.out.println("Faile to load top category " + currentLine);
                    continue;
                }
                topCategories.add(values[0]);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            LineIterator.closeQuietly(line);
        }
    }

    /**
     * Returns the internal list itself, so changes made by a caller affect every later reader of
     * this instance.
     */
    public List<String> getTopCategories() {
        return this.topCategories;

    }
}
