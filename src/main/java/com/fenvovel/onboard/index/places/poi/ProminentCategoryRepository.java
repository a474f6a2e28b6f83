/*
 * Builds, eagerly at class load, one shared map from region to prominent category ids, read from
 * the UTF-8 resource "search/prominent_category.txt". Each line has the form region:cat1,cat2,...;
 * lines starting with '#' are skipped. getProminentCategoryList returns the stored list for a
 * region, or null for a region not in the file.
 */
package com.fenvovel.onboard.index.places.poi;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.LineIterator;

/**
 * Holds the prominent category list of each region, loaded from a classpath resource.
 *
 */

public class ProminentCategoryRepository
{
    private Map<String, List<String>> prominentCategoryByRegion = new HashMap<String, List<String>>();

    /**
     * Created during class initialization, so the file is read exactly once per class loader.
     */
    private static ProminentCategoryRepository instance = new ProminentCategoryRepository();

    private ProminentCategoryRepository()
    {
        loadFromFile();
    }

    public static ProminentCategoryRepository getInstance()
    {
        return ProminentCategoryRepository.instance;
    }

    @SuppressWarnings("resource")
    private void loadFromFile()
    {
        InputStream is = ProminentCategoryRepository.class.getClassLoader().getResourceAsStream("search/prominent_category.txt");
        LineIterator lineIterator = null;
        try
        {
            lineIterator = new LineIterator(new InputStreamReader(is, "UTF-8"));
        }
        catch (IllegalArgumentException e)
        {

            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {

            e.printStackTrace();
        }

        // The finally block closes the iterator, and with it the resource stream, even when a line
        // fails to parse.
        try
        {
            // each line: region:category1,category2,...
            while (lineIterator.hasNext())
            {
                String line = lineIterator.nextLine();

                if (line.startsWith("#"))
                    continue;

                // The key ends at the first colon. "CN:1,2,3" gives key "CN" and the list
                // ["1","2","3"], with no trimming. A region that appears twice keeps only its
                // later line.
                String region = line.substring(0, line.indexOf(":"));
                String[] categories = line.substring(line.indexOf(":") + 1).split(",");

                this.prominentCategoryByRegion.put(region, Arrays.asList(categories));
            }
        }
        finally
        {
            LineIterator.closeQuietly(lineIterator);
        }

    }

    public List<String> getProminentCategoryList(String region)
    {
        // Returns the stored list itself, not a copy. It is fixed-size because it comes from
        // Arrays.asList, so add or remove throws, but set changes the shared data.
        return this.prominentCategoryByRegion.get(region);
    }
}
