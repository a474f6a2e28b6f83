/*
 * Holds a process-wide map from chain id to primary category id. The map is loaded once from a
 * tab-separated resource when the eager singleton is created, and no shown code changes it
 * afterwards. Lookups through getInstance().getPrimaryCategoryByChain return null for unknown
 * chains.
 */
package com.fenvovel.onboard.search.places.commands.utils;

import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class PrimaryCategoryRepository {

    private static String CHAIN_PRIMARY_CATEGORY_IN_DATA = "knowledge/config/primary_category_chain.properties";
    private static String CHAIN_PRIMARY_CATEGORY_IN_BINARY = "primarycategory/primary_category_chain.properties";

    /**
     * Created at class initialization, so the resource is read once, before any caller can reach
     * getInstance.
     */
    private static PrimaryCategoryRepository instance = new PrimaryCategoryRepository();

    public static PrimaryCategoryRepository getInstance() {
        return instance;
    }

    private Map<String, String> primaryCategoryByChain = new HashMap<String, String>();

    private PrimaryCategoryRepository() {
        loadFromChainFile();
    }

    // reads tab-separated "chain<TAB>category" lines, skipping lines starting with '#'
    private void loadFromChainFile() {
        try {
            // The data-path resource is tried first. The copy under the search/ prefix is only a
            // fallback, used when the first is absent and QueryIdentifierHelper's isDenali or
            // isRhine check holds.
            InputStream chainPrimaryCategoryIs = SearchResourceLoader.getResourceAsStream(CHAIN_PRIMARY_CATEGORY_IN_DATA);
            if (chainPrimaryCategoryIs == null && (QueryIdentifierHelper.isDenali() || QueryIdentifierHelper.isRhine())) {
                chainPrimaryCategoryIs = SearchResourceLoader.getResourceAsStream("search/" + CHAIN_PRIMARY_CATEGORY_IN_BINARY);
            }
            // With no resource found, the map stays empty and every lookup returns null.
            if (chainPrimaryCategoryIs == null) {
                return;
            }
            try (InputStream is = chainPrimaryCategoryIs;
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("#")) continue;
                    String[] tokens = line.split("\t");
                    // Lines without exactly two fields, including blank lines, are ignored; a
                    // repeated chain id keeps the last value read.
                    if (tokens.length == 2) {
                        primaryCategoryByChain.put(tokens[0], tokens[1]);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public String getPrimaryCategoryByChain(String chainId) {
        return primaryCategoryByChain.get(chainId);
    }

}
