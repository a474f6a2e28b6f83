/*
 * Resolves product name strings to Product values through a static table that holds lowercase
 * aliases, including the denali phase variants with hyphen or underscore, and the
 * GlobalNaming.ProductKey enum names.
 */
package com.fenvovel.onboard.index.address.utils;

import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.search.commons.types.Product;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class ProductUtils {
    /**
     * Keys are case-sensitive, but mixed-case aliases such as "Ford" or "RHINE" still resolve
     * through getProduct's lowercase fallback, while the uppercase enum names match directly.
     */
    public static final Map<String, Product> productMap = new HashMap<>();

    static {
        productMap.put("rhine", Product.RHINE);
        productMap.put("denali", Product.DENALI);
        productMap.put("denali-p1", Product.DENALI);
        productMap.put("denali_p1", Product.DENALI);
        productMap.put("denali-p2", Product.DENALI);
        productMap.put("denali_p2", Product.DENALI);
        productMap.put("ford", Product.FORD_GEN3);
        productMap.put("yangzi", Product.YANGZI);
        productMap.put("factual", Product.FACTUAL);
        productMap.put(GlobalNaming.ProductKey.DENALI.name(), Product.DENALI);
        productMap.put(GlobalNaming.ProductKey.FORD_GEN3.name(), Product.FORD_GEN3);
        productMap.put(GlobalNaming.ProductKey.YANGZI.name(), Product.YANGZI);
        productMap.put(GlobalNaming.ProductKey.FACTUAL.name(), Product.FACTUAL);
    }

    public static Product getProduct(String productName) {
        // Lookup tries the name as given, then lowercased. An unknown name returns null, and a
        // null name throws NullPointerException.
        return productMap.getOrDefault(productName, productMap.get(productName.toLowerCase(Locale.ROOT)));
    }
}
