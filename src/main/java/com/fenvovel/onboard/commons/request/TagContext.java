/*
 * Holds one list of tag candidates by reference; it is null until the setter runs, and the getter
 * returns that same list.
 */
package com.fenvovel.onboard.commons.request;

import com.fenvovel.onboard.search.onebox.TagCandidate;

import java.util.List;

/**
 * Holds tag candidates taken from suggestions.
 *
 */
public class TagContext {
    
  private List<TagCandidate> candidatesFromSuggestion;

  public List<TagCandidate> getCandidatesFromSuggestion() {
    return candidatesFromSuggestion;
  }

  public void setCandidatesFromSuggestion(List<TagCandidate> candidatesFromSuggestion) {
    this.candidatesFromSuggestion = candidatesFromSuggestion;
  }

}
