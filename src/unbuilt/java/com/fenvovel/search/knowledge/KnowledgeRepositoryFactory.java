package com.fenvovel.search.knowledge;

import com.fenvovel.search.knowledge.binary.BinaryKnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.Set;
import java.util.TreeSet;

/**
 * <code>KnowledgeRepositoryFactory</code> is used to load
 * <code>KnowledgeRepository</code> instance from a given country or language.
 * Loading is delegated to <code>BinaryKnowledgeRepositoryFactory</code>.
 * 
 * 
 * @see com.fenvovel.search.knowledge.binary.BinaryKnowledgeRepositoryFactory
 * @see #getKnowledgeRepository(String)
 */
public class KnowledgeRepositoryFactory {
    /**
     * Get a <code>KnowledgeRepository</code> instance for given country.
     * Country should be represented by ISO country code.
     * 
     * 
     * @param country ISO country code
     * @return <code>KnowledgeRepository</code> instance for the given country
     * @see com.fenvovel.search.knowledge.KnowledgeRepository
     */
    public static KnowledgeRepository getKnowledgeRepository(String country) {
        // This overload passes a null language and runs no support check, so it never returns the
        // null that the two-argument form gives for an unsupported pair.
        Set<String> countries = new TreeSet<String>();
        countries.add(country);
        return BinaryKnowledgeRepositoryFactory.getKnowledgeRepository(
                        countries, null);
    }

    /**
     * Get a <code>KnowledgeRepository</code> instance for given country and
     * language. This method returns null for non supported country/language
     * pair.
     * 
     * 
     * @param country ISO country code
     * @param language ISO language code
     * @return <code>KnowledgeRepository</code> instance for the given country
     * and language, or null for non supported country/language pair
     * @see com.fenvovel.search.knowledge.KnowledgeRepository
     */
    public static KnowledgeRepository getKnowledgeRepository(String country,
                    String language) {
        // An unsupported country and language pair is rejected before any loading, so nothing is
        // read for it.
        if (!KnowledgeUtil.getInstance().isCountryLanguageSupported(country,
                        language)) {
            return null;
        }
        Set<String> countries = new TreeSet<String>();
        countries.add(country);
        return BinaryKnowledgeRepositoryFactory.getKnowledgeRepository(
                        countries, language);
    }

    /**
     * Get a <code>KnowledgeRepository</code> instance for given language, with
     * an empty country set.
     * 
     * 
     * @param language ISO language code
     * @return <code>KnowledgeRepository</code> instance for the given language
     * @see com.fenvovel.search.knowledge.KnowledgeRepository
     */
    public static KnowledgeRepository getKnowledgeRepositoryByLanguage(
                    String language) {
        // The country set is empty rather than null, so the binary factory receives a real set and
        // loads by language alone.
        return BinaryKnowledgeRepositoryFactory.getKnowledgeRepository(
                        new TreeSet<String>(), language);
    }

    /**
     * Get a <code>KnowledgeRepository</code> instance loading data for a set of
     * given countries and specific language.
     * 
     * 
     * @param countries set of country
     * @param language ISO language code
     * @return <code>KnowledgeRepository</code> instance for the given language
     * @see com.fenvovel.search.knowledge.KnowledgeRepository
     */
    public static KnowledgeRepository getKnowledgeRepository(
                    Set<String> countries, String language) {
        // The caller's set is copied into a new TreeSet, so later changes to it do not reach the
        // factory and the countries come out in sorted order. A null set throws
        // NullPointerException here.
        return BinaryKnowledgeRepositoryFactory.getKnowledgeRepository(
                        new TreeSet<String>(countries), language);
    }

    /**
     * Get a <code>KnowledgeRepository</code> instance for a set of country part
     * of given region and specific language.
     * 
     * 
     * @param region ISO region code
     * @param language ISO language code
     * @return <code>KnowledgeRepository</code> instance for all countries part
     * of given region and given language
     * @see com.fenvovel.search.knowledge.KnowledgeRepository
     */
    public static KnowledgeRepository getKnowledgeRepositoryByRegion(
                    String region, String language) {
        // The region is expanded to its supported countries through KnowledgeUtil. No country and
        // language support check is done, unlike the two-argument country overload.
        return BinaryKnowledgeRepositoryFactory.getKnowledgeRepository(
                        new TreeSet<String>(
                                        KnowledgeUtil.getInstance()
                                                        .getSupportedCountries(
                                                                        region)),
                        language);
    }
}
