/*
 * Names the products and resolves one either from a string or from a Program, with no match giving
 * null in both cases.
 */
package com.fenvovel.search.commons.types;

public enum Product {
    DENALI("denali"),
    FORD_GEN3("ford"),
    NEWBERRY("newberry"),
    SCOUT("scout"),
    FENVOVEL("fenvovel"),
    YANGZI("yangzi"),
    RHINE("rhine"),
    FACTUAL("factual"),
    ;

    private String name;

    private Product(String name) {
        this.name = name;
    }

    /**
     * Matches the constant name or the lowercase name, ignoring case, so "FORD" gives FORD_GEN3
     * through its name "ford"; the argument must not be null.
     */
    public static Product parse(String product) {
        for (Product uniSearchProduct : Product.values()) {
            if (product.equalsIgnoreCase(uniSearchProduct.name()) || product.equalsIgnoreCase(uniSearchProduct.name)
                    || product.contentEquals(uniSearchProduct.name)) {
                return uniSearchProduct;
            }
        }
        return null;
    }

    /**
     * Programs without a case, such as INTERNAL, give null; the program must not be null.
     */
    public static Product getProduct(com.fenvovel.search.commons.types.Program program) {
        switch (program) {
            case FORD:
                return Product.FORD_GEN3;
            case DENALI:
                return Product.DENALI;
            case YANGZI:
                return Product.YANGZI;
            case RHINE:
                return Product.RHINE;
            case FACTUAL:
                return Product.FACTUAL;
        }
        return null;
    }

    public String getName() {
        return name;
    }
}
