package com.fenvovel.onboard.search.autosuggest.multibox.datatypes;

import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the validated name candidates for a multibox suggestion on top of the base response.
 * Additions go to whichever list was last set.
 */
public class MultiboxSuggestionResponse extends SuggestionResponse {
	private List<NameCandidate> validatedWordCandidateList = new ArrayList<NameCandidate>();

	public List<NameCandidate> getValidatedWordCandidateList() {
		return validatedWordCandidateList;
	}

	public void setValidatedWordCandidateList(List<NameCandidate> wordCandidateList) {
		this.validatedWordCandidateList = wordCandidateList;
	}

	public void addWordCandidateToList(NameCandidate candidate) {
		this.validatedWordCandidateList.add(candidate);
	}
}
