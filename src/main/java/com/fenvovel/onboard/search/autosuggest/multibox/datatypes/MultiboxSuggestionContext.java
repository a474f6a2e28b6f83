/*
 * Carries working state for one multibox suggestion: an insertion-ordered set of distinct words,
 * admin country details, a chosen name candidate, a modified admin string and a list of retrieved
 * candidates. The getters return the live set and list rather than copies, so any caller that
 * changes them changes this context too.
 */
package com.fenvovel.onboard.search.autosuggest.multibox.datatypes;

import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MultiboxSuggestionContext extends SuggestionContext {
	/**
	 * LinkedHashSet keeps the first-insertion order of words and ignores duplicates, so adding
	 * "main" twice leaves a count of 1.
	 */
	private Set<String> wordSet = new LinkedHashSet<String>();
	private boolean adminContainsCountry = false;
	private String adminCountry;
	private NameCandidate nameCandidate;
	private String multiboxModifiedAdminString;

	public void addWord(String word) {
		wordSet.add(word);
	}

	public int getWordCount() {
		return wordSet.size();
	}

	/**
	 * Returns the backing set itself, so removals made through it also change getWordCount and
	 * containsWord.
	 */
	public Collection<String> getWords() {
		return wordSet;
	}

	public void clearWords() {
		wordSet.clear();
	}

	public boolean containsWord(String word) {
		return wordSet.contains(word);
	}

	public String getMultiboxModifiedAdminString() {
		return multiboxModifiedAdminString;
	}

	public void setMultiboxModifiedAdminString(String multiboxModifiedAdminString) {
		this.multiboxModifiedAdminString = multiboxModifiedAdminString;
	}

	public boolean doesAdminContainCountry() {
		return this.adminContainsCountry;
	}

	public void setAdminContainsCountry(boolean containsCountry) {
		this.adminContainsCountry = containsCountry;
	}

	public void setAdminCountry(String adminCountry) {
		this.adminCountry = adminCountry;
	}

	public String getAdminCountry() {
		return adminCountry;
	}

	public void setNameCandidate(NameCandidate nameCandidate) {
		this.nameCandidate = nameCandidate;
	}

	public NameCandidate getNameCandidate() {
		return nameCandidate;
	}

	/**
	 * Starts as an empty list. setRetrievedCandidates replaces it, and from then on clear and add
	 * act on the list that was passed in.
	 */
	private List<NameCandidate> retrievedCandidates = new ArrayList<NameCandidate>();

	public List<NameCandidate> getRetrievedCandidates() {

		return retrievedCandidates;
	}

	public void setRetrievedCandidates(List<NameCandidate> retrievedCandidates) {
		this.retrievedCandidates = retrievedCandidates;
	}

	public void clearRetrievedCandidates() {
		retrievedCandidates.clear();
	}

	public void addRetrievedCandidates(NameCandidate candidate) {
		retrievedCandidates.add(candidate);
	}
}
