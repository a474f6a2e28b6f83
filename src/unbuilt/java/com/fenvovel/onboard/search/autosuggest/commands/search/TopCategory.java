/*
 * Loads the top category names for the current region from the classpath file
 * search/<region>/TopCategory.txt, once, in the constructor, and exposes them as a list in file
 * order.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class TopCategory {
    private List<String> topCategories;

    public TopCategory() {
        topCategories = new ArrayList<String>();
        String path = "search/" + Region.getCurrentRegion() + "/TopCategory.txt";
        LineIterator it = null;
        try {
            it = new LineIterator(new InputStreamReader(SearchResourceLoader.getResourceAsStream(path)));
            while (it.hasNext()) {
                String line = it.nextLine();
                // Each line is lowercased and split on commas, and only the first field is kept,
                // so "Coffee,Cafe" adds "coffee". StringUtils.split skips empty fields, so "a,,b"
                // also counts as two fields; lines with one or three fields are printed and
                // skipped.
                String[] splitHyponymSynonym = StringUtils.split(line.toLowerCase(), ",");
                if (splitHyponymSynonym.length != 2) {
                    System.out.println("Faile to load top category " + line);
                } else {
                    topCategories.add(splitHyponymSynonym[0]);
                }
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } finally {
            LineIterator.closeQuietly(it);
        }
    }

    public List<String> getTopCategories() {
        // Returns the list built in the constructor itself.
        return topCategories;
    }
}
