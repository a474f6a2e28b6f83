/*
 * Returns one BinaryKnowledgeRepository per country set and language, reading and initializing it
 * on the first request and serving it from the static cache afterwards.
 */
package com.fenvovel.search.knowledge.binary;

import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.io.IOException;
import java.util.TreeSet;

import org.apache.commons.collections4.map.MultiKeyMap;

public class BinaryKnowledgeRepositoryFactory {
	private static MultiKeyMap<String, KnowledgeRepository> cacheMap = new MultiKeyMap();

	public static KnowledgeRepository getKnowledgeRepository(TreeSet<String> countrySet, String language) {
		BinaryKnowledgeRepository repo = (BinaryKnowledgeRepository) getChache(countrySet, language);
		if (repo != null) {
			return repo;
		}

		try {
			// On IOException the trace is printed and null is returned without caching, so the
			// next call retries the read.
			repo = new BinaryKnowledgeRepository(BinaryKnowledgeRepositoryReader.readKnowledge(countrySet, language));
			repo.initialize();
			setChache(repo, countrySet, language);

		} catch (IOException e) {
			e.printStackTrace();
		}
		return repo;
	}

	private static KnowledgeRepository getChache(TreeSet<String> countrySet, String language) {
		return cacheMap.get(getKey(countrySet), language);
	}

	private static void setChache(KnowledgeRepository repo, TreeSet<String> countrySet, String language) {
		cacheMap.put(getKey(countrySet), language, repo);
	}

	/**
	 * Countries are upper-cased and each prefixed with an underscore in the TreeSet's sorted
	 * order, so {"DE","FR"} gives "_DE_FR" and an empty set gives "".
	 */
	private static String getKey(TreeSet<String> countrySet) {

		StringBuilder builder = new StringBuilder();
		for (String country : countrySet)
			builder.append("_" + country.toUpperCase());

		return builder.toString();
	}

}
