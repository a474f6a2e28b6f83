/*
 * Scores a term candidate as 0.4 frequency plus 0.5 name plus 0.1 distance, so frequency 1, name
 * 0.5 and distance 0 give 0.65. A list scores the sum of its candidates, which is 0 when the list
 * is empty.
 */
package com.fenvovel.onboard.search.wordsuggestion.ranking;

import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTermCandidate;

import java.util.List;

public class WSCategoryScorer implements WSTermScorer 
{
	@Override
	public double scoreTermCandidate(WSTermCandidate termCandidate)
	{
		return (0.4 * termCandidate.getFrequencyScore() + 0.5 * termCandidate.getNameScore()
				+ 0.1 * termCandidate.getDistanceScore());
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
