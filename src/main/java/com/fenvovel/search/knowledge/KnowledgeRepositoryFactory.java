/*
 * Builds knowledge repositories by turning a single country, a set of countries, a region's
 * countries or no country into a sorted TreeSet, which it passes with an optional language to
 * BinaryKnowledgeRepositoryFactory. Only the country-and-language overload first asks
 * KnowledgeUtil whether the pair is supported, and it returns null when it is not; the other
 * overloads pass their input through unchecked.
 */
package com.fenvovel.search.knowledge;

import com.fenvovel.search.knowledge.binary.BinaryKnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.Set;
import java.util.TreeSet;

public class KnowledgeRepositoryFactory {

	public static KnowledgeRepository getKnowledgeRepository(String country) {
		TreeSet<String> countrySet = new TreeSet<String>();
		countrySet.add(country);
		// The language is passed as null here, so only the country selects the data.
		return BinaryKnowledgeRepositoryFactory.getKnowledgeRepository(countrySet, null);
	}

	public static KnowledgeRepository getKnowledgeRepository(String country, String language) {
		if (!KnowledgeUtil.getInstance().isCountryLanguageSupported(country, language)) {
			return null;
		}
		TreeSet<String> countrySet = new TreeSet<String>();
		countrySet.add(country);
		return BinaryKnowledgeRepositoryFactory.getKnowledgeRepository(countrySet, language);
	}

	public static KnowledgeRepository getKnowledgeRepositoryByLanguage(String language) {
		// An empty country set together with a language selects by language alone.
		return BinaryKnowledgeRepositoryFactory.getKnowledgeRepository(new TreeSet<String>(), language);
	}
	
    public static KnowledgeRepository getKnowledgeRepository(Set<String> countrySet, String language) {
        // Copying into a new TreeSet means the factory never receives the caller's own set, and
        // the countries arrive sorted whatever Set type was passed in.
        return BinaryKnowledgeRepositoryFactory
                .getKnowledgeRepository(new TreeSet<String>(countrySet), language);
    }

	public static KnowledgeRepository getKnowledgeRepositoryByRegion(String region, String language) {
		// The countries come from KnowledgeUtil's list for the region, copied into a sorted set.
		return BinaryKnowledgeRepositoryFactory.getKnowledgeRepository(new TreeSet<String>(KnowledgeUtil.getInstance()
				.getSupportedCountries(region)), language);
	}

}
