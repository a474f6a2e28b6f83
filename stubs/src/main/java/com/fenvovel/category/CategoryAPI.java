// Stand-in for com.fenvovel.category.CategoryAPI, the maker's category mapping service that maps
// category ids between a product's category space and the search index's; no registry serves it.
// This stand-in reads the mapping from the classpath resource category/api/category-api.txt: one
// line per product category id, as product key, space key, the product category id and the index
// category ids it stands for (comma-separated), separated by tabs; lines starting with # are
// skipped. An id with no line there has no mapping, and both lookups answer with an empty list.
package com.fenvovel.category;

import com.fenvovel.content.dns.GlobalNaming;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Category id mappings between product category spaces. */
public final class CategoryAPI {

    private static final String RESOURCE = "category/api/category-api.txt";

    /** "PRODUCT_SPACE" to product category id to index category ids, read once. */
    private static Map<String, Map<Integer, List<Integer>>> mappings;

    private CategoryAPI() {
    }

    /**
     * The index category ids that the given product category id stands for in the space; empty
     * when no mapping is known.
     */
    public static List<Integer> expand(int categoryId, GlobalNaming.ProductKey productKey, GlobalNaming.SpaceKey spaceKey) {
        List<Integer> indexIds = getMapping(productKey, spaceKey).get(categoryId);
        return indexIds == null ? new ArrayList<Integer>() : new ArrayList<Integer>(indexIds);
    }

    /**
     * The product category ids that the given index category id maps to in the space; empty when
     * no mapping is known.
     */
    public static List<Integer> matchUp(int categoryId, GlobalNaming.ProductKey productKey, GlobalNaming.SpaceKey spaceKey) {
        List<Integer> productIds = new ArrayList<Integer>();
        for (Map.Entry<Integer, List<Integer>> entry : getMapping(productKey, spaceKey).entrySet()) {
            if (entry.getValue().contains(categoryId)) {
                productIds.add(entry.getKey());
            }
        }
        return productIds;
    }

    private static Map<Integer, List<Integer>> getMapping(GlobalNaming.ProductKey productKey, GlobalNaming.SpaceKey spaceKey) {
        Map<Integer, List<Integer>> mapping = load().get(productKey + "_" + spaceKey);
        return mapping == null ? new HashMap<Integer, List<Integer>>() : mapping;
    }

    private static synchronized Map<String, Map<Integer, List<Integer>>> load() {
        if (mappings != null) {
            return mappings;
        }
        Map<String, Map<Integer, List<Integer>>> loaded = new HashMap<String, Map<Integer, List<Integer>>>();
        InputStream in = CategoryAPI.class.getClassLoader().getResourceAsStream(RESOURCE);
        if (in != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] parts = line.split("\t");
                    if (parts.length < 4) {
                        continue;
                    }
                    List<Integer> indexIds = new ArrayList<Integer>();
                    for (String id : parts[3].split(",")) {
                        if (!id.trim().isEmpty()) {
                            indexIds.add(Integer.valueOf(id.trim()));
                        }
                    }
                    String key = parts[0].trim() + "_" + parts[1].trim();
                    Map<Integer, List<Integer>> mapping = loaded.get(key);
                    if (mapping == null) {
                        mapping = new HashMap<Integer, List<Integer>>();
                        loaded.put(key, mapping);
                    }
                    mapping.put(Integer.valueOf(parts[2].trim()), indexIds);
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + RESOURCE, e);
            }
        }
        mappings = loaded;
        return mappings;
    }
}
