package com.fenvovel.search.knowledge.country;

import java.io.IOException;

/**+
 * Factory class for creating a country knowledge {@link CountryKnowledgeRepository}.
 * This class provides a single instance of the country knowledge.
 *
 *
 */
public class CountryKnowledgeRepositoryFactory {

	private static BinaryCountryKnowledgeRepository repo;

	/**+
	 * Returns the country knowledge instance.
	 * 
	 * @return
	 */
	public static synchronized CountryKnowledgeRepository getCountryKnowledgeRepository() {
		// Creates one shared instance on first use; every later call returns that same object.
		if (repo != null)
			return repo;

		BinaryCountryKnowledgeRepository created = new BinaryCountryKnowledgeRepository();
		try {
			created.initialize();
			repo = created;
		} catch (IOException e) {
			System.out.println("Error initializing " + CountryKnowledgeRepository.class);
			e.printStackTrace();
		}

		return created;
	}

}
