/*
 * Scores a term candidate as 0.5 distance plus 0.4 name plus 0.1 frequency, so a distance of 1
 * with the other scores at 0 gives 0.5. A list scores the sum of its candidates, which is 0 when
 * the list is empty.
 */
package com.fenvovel.onboard.search.wordsuggestion.ranking;

import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTermCandidate;

import java.util.List;

public class LandmarkScorer implements WSTermScorer 
{
	public double scoreTermCandidate(WSTermCandidate termCandidate)
	{
		return (0.5 * termCandidate.getDistanceScore() + 0.4 * termCandidate.getNameScore() + 0.1 * termCandidate.getFrequencyScore());
	}
	
	public double scoreTermCandidateList(List<WSTermCandidate> listTermCandidates)
	{
		double score = 0;
		
		for (WSTermCandidate termCandidate : listTermCandidates)
		{
			score += scoreTermCandidate(termCandidate);
		}
		
		return score;
	}
}
