/*
 * Each call builds a new KnowledgeAdminTagger. The one-argument form passes a null language, which
 * selects the country-only repository.
 */
package com.fenvovel.search.knowledge.admin.tag;

/**
 * A factory class to generate AdminTagger classes.
 */
public class AdminTaggerFactory {
	public static AdminTagger getAdminTagger(String country, String language) throws IllegalArgumentException {
		return new KnowledgeAdminTagger(country, language);
	}

	public static AdminTagger getAdminTagger(String country) throws IllegalArgumentException {
		return new KnowledgeAdminTagger(country, null);
	}
}
