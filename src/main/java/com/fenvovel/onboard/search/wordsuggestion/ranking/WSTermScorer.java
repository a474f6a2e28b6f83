/*
 * Contract for tag-specific term scoring: a single candidate yields a double, and a list yields
 * one combined score.
 */
package com.fenvovel.onboard.search.wordsuggestion.ranking;

import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTermCandidate;

import java.util.List;

public interface WSTermScorer {
	public double scoreTermCandidate(WSTermCandidate termCandidate);
	public double scoreTermCandidateList(List<WSTermCandidate> listTermCandidates);
}
