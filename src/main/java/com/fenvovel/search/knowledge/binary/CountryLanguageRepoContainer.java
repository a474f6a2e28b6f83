/*
 * Holds one country repository together with an optional list of language repositories; the
 * one-argument constructor leaves the language list null until setLanguageRepoList is called.
 */
package com.fenvovel.search.knowledge.binary;

import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.List;

public class CountryLanguageRepoContainer {
	private KnowledgeRepository countryRepo;
	private List<KnowledgeRepository> languageRepoList;
	
	public CountryLanguageRepoContainer(KnowledgeRepository countryRepo) {
		this.countryRepo = countryRepo;
	}
	
	/**
	 * The list is stored as given, so later changes the caller makes to it are seen through this
	 * container.
	 */
	public CountryLanguageRepoContainer(KnowledgeRepository countryRepo, List<KnowledgeRepository> languageRepoList) {
		this.countryRepo = countryRepo;
		this.languageRepoList = languageRepoList;
	}
	public KnowledgeRepository getCountryRepo() {
		return countryRepo;
	}
	public void setCountryRepo(KnowledgeRepository countryRepo) {
		this.countryRepo = countryRepo;
	}
	public List<KnowledgeRepository> getLanguageRepoList() {
		return languageRepoList;
	}
	public void setLanguageRepoList(List<KnowledgeRepository> languageRepoList) {
		this.languageRepoList = languageRepoList;
	}
}
