/*
 * Implements CountryKnowledgeRepository by delegating. Name identification, exact-name checks and
 * prefix completion go to CountryIdentificationKnowledgeRepository, and display names go to
 * CountryDisplayKnowledgeRepository.
 */
package com.fenvovel.search.knowledge.country;

import java.util.List;

public class CountryKnowledgeRepositoryImpl implements CountryKnowledgeRepository {
    private static String productKey = null;
    private static String regionKey = null;

    /**
     * The identification repository reads these keys only when its singleton is first built. This
     * must therefore run before the first getCountry, isCountryName or getCountryNamesByPrefix
     * call.
     */
    public static void setRegionProduct(String product, String region) {
        productKey = product;
        regionKey = region;
        CountryIdentificationKnowledgeRepository.setRegionProduct(productKey, regionKey);
    }

    /**
     * Created eagerly, but the constructor loads nothing; data is read when a delegate's
     * getInstance is first called.
     */
    private static CountryKnowledgeRepositoryImpl instance = new CountryKnowledgeRepositoryImpl();

    public static CountryKnowledgeRepositoryImpl getInstance() {
        return instance;
    }

    private CountryKnowledgeRepositoryImpl() {
    }

    @Override
    public CountryKnowledgeType getCountry(String name) {
        return CountryIdentificationKnowledgeRepository.getInstance().identifyCountry(name);
    }

    @Override
    public String getCountryName(String countryIso, String langIso) {
        return CountryDisplayKnowledgeRepository.getInstance().getCountryName(countryIso, langIso);
    }

    @Override
    public boolean isCountryName(String name, String langIso) {
        return CountryIdentificationKnowledgeRepository.getInstance().isCountryName(name, langIso);
    }

    @Override
    public List<String> getCountryNamesByPrefix(String prefix, String langIso) {
        return CountryIdentificationKnowledgeRepository.getInstance().getCountryNamesByPrefix(prefix, langIso);
    }
}
