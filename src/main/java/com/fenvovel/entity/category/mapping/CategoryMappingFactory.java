/*
 * Builds and caches one CategoryMapping per customer and region. The enum names form both the
 * cache key and the resource name, e.g. FENVOVEL and NA give key FENVOVEL_NA and resource
 * category/mapping/FENVOVEL_NA.txt. The method is synchronized, so only one thread at a time
 * touches the static HashMap, and a resource that loads without error is parsed only once.
 */
package com.fenvovel.entity.category.mapping;

import com.fenvovel.entity.category.Customer;
import com.fenvovel.entity.category.Region;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads a customer's category mapping from the classpath resource category/mapping/CUSTOMER_REGION.txt: one line per engine category id, a tab, then the customer's ids separated by commas; lines starting with # are skipped.
 */
public class CategoryMappingFactory {
    private static final Map<String, CategoryMapping> CACHE = new HashMap<String, CategoryMapping>();

    /**
     * Null when no mapping resource exists for the customer and region.
     */
    public static synchronized CategoryMapping getCategoryMapping(Customer customer, Region region) throws IOException {
        String key = customer.name() + "_" + region.name();
        // containsKey rather than a null check, so a cached null for a missing resource is
        // returned without another classpath lookup.
        if (CACHE.containsKey(key)) {
            return CACHE.get(key);
        }
        CategoryMapping categoryMapping = null;
        InputStream in = CategoryMappingFactory.class.getClassLoader()
                .getResourceAsStream("category/mapping/" + key + ".txt");
        if (in != null) {
            Map<String, List<String>> mapping = new HashMap<String, List<String>>();
            // Closing the reader also closes the stream; an IOException while reading escapes
            // before anything is cached, so the next call tries again.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Trimming first also strips a trailing tab, so a line with an id and nothing
                    // after it splits into one part and is skipped.
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] parts = line.split("\t");
                    if (parts.length < 2) {
                        continue;
                    }
                    List<String> ids = new ArrayList<String>();
                    // Blank pieces are dropped: "a\tx1, x2," maps a to [x1, x2], while "a\t ,"
                    // maps a to an empty list.
                    for (String id : parts[1].split(",")) {
                        if (!id.trim().isEmpty()) {
                            ids.add(id.trim());
                        }
                    }
                    // A repeated id replaces the earlier line's list; text after a second tab is
                    // ignored.
                    mapping.put(parts[0].trim(), ids);
                }
            }
            categoryMapping = new CategoryMapping(mapping);
        }
        CACHE.put(key, categoryMapping);
        return categoryMapping;
    }
}
