/*
 * Scores a term candidate as 0.3 frequency plus 0.5 name plus 0.2 distance, so name 1 with the
 * other scores at 0 gives 0.5. A list scores the sum of its candidates, which is 0 when the list
 * is empty.
 */
package com.fenvovel.onboard.search.wordsuggestion.ranking;

import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTermCandidate;

import java.util.List;

public class LocalStreetScorer implements WSTermScorer 
{
	@Override
	public double scoreTermCandidate(WSTermCandidate termCandidate)
	{
		return (0.3 * termCandidate.getFrequencyScore() + 0.5 * termCandidate.getNameScore()
				+ 0.2 * termCandidate.getDistanceScore());
	}
	
	@Override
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
