/*
 * Static entry point that forwards product and region to CountryKnowledgeRepositoryImpl and
 * returns its shared instance; set them before first use.
 */
package com.fenvovel.search.knowledge.country;

public class CountryKnowledgeRepositoryFactory {

    public static void setProductAndRegion(String product, String region) {
        CountryKnowledgeRepositoryImpl.setRegionProduct(product, region);
    }

    public static CountryKnowledgeRepository getCountryKnowledgeRepository() {
        return CountryKnowledgeRepositoryImpl.getInstance();
    }
}
