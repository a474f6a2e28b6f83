/*
 * Pairs a PredictionPattern with an ordered list of name candidates and a score. The last
 * candidate added is treated as the matched term: word, prefix, match type and tag all come from
 * it, with fallbacks of "", MISMATCH and Tag.UNKNOWN when the list is empty. getTagList and
 * getTagQuery walk every candidate in insertion order.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.tag.TagQ;

import java.util.ArrayList;
import java.util.List;

public class PatternCandidate {
	private PredictionPattern pattern;
	private List<NameCandidate> candidates;
	private double score;

	public PatternCandidate(PredictionPattern pattern) {
		setPattern(pattern);
		candidates = new ArrayList<>();
	}

	/**
	 * Copies only the candidate list into a new list; pattern stays null and score stays 0.0.
	 */
	public PatternCandidate(PatternCandidate other) {
		candidates = new ArrayList<>(other.candidates);
	}

	public List<NameCandidate> getCandidates() {
		return candidates;
	}

	public NameCandidate getMatchedTermCandidate() {
		if (candidates.isEmpty()) {
			return null;
		}
		return candidates.get(candidates.size() - 1);
	}

	public void addNameCandidate(NameCandidate candidate) {
		candidates.add(candidate);
	}

	public String getWord() {
		if (candidates.isEmpty()) {
			return "";
		}
		return candidates.get(candidates.size() - 1).getWord();
	}

	public String getWordPrefix() {
		if (candidates.isEmpty()) {
			return "";
		}
		return candidates.get(candidates.size() - 1).getWordPrefix();
	}

	public MatchType getMatchType() {
		if (candidates.isEmpty()) {
			return MatchType.MISMATCH;
		}
		return candidates.get(candidates.size() - 1).getMatchType();
	}

	public Tag getTag() {
		if (candidates.isEmpty()) {
			return Tag.UNKNOWN;
		}
		return candidates.get(candidates.size() - 1).getNameType();
	}

	public List<Tag> getTagList() {
		List<Tag> tags = new ArrayList<>();
		for (NameCandidate candidate : candidates) {
			tags.add(candidate.getNameType());
		}
		return tags;
	}

	public TagQ getTagQuery() {
		TagQ ret = new TagQ();
		for (NameCandidate candidate : candidates) {
			String name = candidate.getName();
			// A candidate with an empty raw name contributes its normalized name to the query
			// instead.
			if (name.isEmpty()) {
				name = candidate.getNormalizedName();
			}
			ret.addTagValue(candidate.getNameType(), name);
		}
		return ret;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public PredictionPattern getPattern() {
		return pattern;
	}

	public void setPattern(PredictionPattern pattern) {
		this.pattern = pattern;
	}
}
