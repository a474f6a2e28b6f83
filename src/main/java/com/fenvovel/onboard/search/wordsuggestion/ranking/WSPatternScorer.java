package com.fenvovel.onboard.search.wordsuggestion.ranking;

import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSPatternCandidate;

import java.util.List;

public class WSPatternScorer 
{
	/**
	 * @param pattern
	 *            WSPattern to score: the repository's score for its tags times the candidate's own score
	 * @return pattern score
	 */
	public double scorePatternCandidate(WSPatternCandidate pattern)
	{
		List tags = pattern.getTagList();

		// A zero from either the repository or the candidate makes the product zero.
		return SearcherFactory.getWordSuggestionSearcher().getPatternScore(tags)
		        * pattern.getScore();
	}

	/**
	 * @param patterns
	 *            List<WSPatternCandidate> query results, for now simply return score sum of the list
	 * @return score
	 */
	public double scorePatternCandidate(List<WSPatternCandidate> patterns)
	{
		// An empty list gives 0. Each element is scored independently, so the order does not
		// matter.
		double score = 0;
		
		for (WSPatternCandidate pattern : patterns)
		{
			score += scorePatternCandidate(pattern);
		}

		return score;
	}
}
