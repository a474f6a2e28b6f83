/*
 * Indexes name candidates three ways as they are added: tag to the words seen under it, tag to
 * candidates, and word to candidates. addNameCandidate is the one entry point that writes, and it
 * updates all three maps together, so every word key also sits in some tag's word set. Maps are
 * LinkedHashMaps with LinkedHashSet values, so iteration and toString follow insertion order.
 * Getters hand back the stored sets or key views themselves, and a fresh empty set when nothing is
 * stored.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

import com.fenvovel.onboard.commons.tag.Tag;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class NameCandidateContainer {

	/**
	 * Words are taken from each candidate's getWord(), filed under the tag passed to
	 * addNameCandidate.
	 */
	private Map<Tag, Set<String>> tag2WordsMap;
	private Map<Tag, Set<NameCandidate>> tag2CandidateMap;
	/**
	 * Keyed by candidate.getWord(); the tag plays no part in this index.
	 */
	private Map<String, Set<NameCandidate>> word2NameCandidatesMap;

	public NameCandidateContainer() {
		tag2WordsMap = new LinkedHashMap<>();
		tag2CandidateMap = new LinkedHashMap<>();
		word2NameCandidatesMap = new LinkedHashMap<>();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getTag2WordString());
		builder.append("\n");
		builder.append(getWord2CandidateString());
		builder.append("\n");
		builder.append(getTag2CandidateString());
		return builder.toString();
	}

	private String getTag2WordString() {
		StringBuilder builder = new StringBuilder();
		for (Tag tag : tag2WordsMap.keySet()) {
			builder.append(tag.toString()).append("==>");
			builder.append("(").append(tag2WordsMap.get(tag).size()).append(" words)");
			// The count in parentheses shows the full set size, but the break stops after ten
			// names; a tag with 25 words prints "(25 words)" then its first ten words.
			int i = 0;
			for (String word : tag2WordsMap.get(tag)) {
				if (i != 0) {
					builder.append(", ");
				}
				builder.append(word);
				i++;
				// Debug message to show 10 words
				if (i >= 10) {
					break;
				}
			}
			builder.append("]\n");
		}
		return builder.toString();
	}

	private String getTag2CandidateString() {
		StringBuilder builder = new StringBuilder();
		for (Tag tag : tag2CandidateMap.keySet()) {
			builder.append(tag.toString()).append("==>");
			builder.append("(").append(tag2CandidateMap.get(tag).size()).append(" candidates)");
			int i = 0;
			for (NameCandidate candidate : tag2CandidateMap.get(tag)) {
				if (i != 0) {
					builder.append(", ");
				}
				builder.append(candidate.getNormalizedName());
				i++;
				// Debug message to show 10 candidates
				if (i >= 10) {
					break;
				}
			}
			builder.append("]\n");
		}
		return builder.toString();
	}

	private String getWord2CandidateString() {
		StringBuilder builder = new StringBuilder();
		for (String word : word2NameCandidatesMap.keySet()) {
			builder.append(word.toString()).append("==>");
			builder.append("(").append(word2NameCandidatesMap.get(word).size()).append(" candidates)");
			int i = 0;
			for (NameCandidate candidate : word2NameCandidatesMap.get(word)) {
				if (i != 0) {
					builder.append(", ");
				}
				builder.append(candidate.getNormalizedName());
				i++;
				// Debug message to show 10 candidates
				if (i >= 10) {
					break;
				}
			}
			builder.append("]\n");
		}
		return builder.toString();
	}

	public Set<String> getWordSet() {
		// A live key view of the map, so removing from it removes entries from the
		// word-to-candidate index.
		return word2NameCandidatesMap.keySet();
	}

	/**
	 * Null-safe check that reads only the tag-to-words index.
	 */
	public boolean contains(Tag tag, String word) {
		if (null == tag || null == word) {
			return false;
		}
		Set<String> words = tag2WordsMap.get(tag);
		if (null == words) {
			return false;
		} else {
			return words.contains(word);
		}
	}

	public Set<String> getWordSet(Tag tag) {
		if (tag2WordsMap.containsKey(tag)) {
			return tag2WordsMap.get(tag);
		}
		// This empty set is not stored, so adding to it leaves the container unchanged.
		return new HashSet<String>();
	}

	public Set<Tag> getTagSet() {
		return tag2WordsMap.keySet();
	}

	public Set<NameCandidate> getCandidatesByWord(String word) {
		Set<NameCandidate> candidates = word2NameCandidatesMap.get(word);
		if (null == candidates) {
			candidates = new HashSet<>();
		}
		return candidates;
	}

	public Set<NameCandidate> getCandidatesByTag(Tag tag) {
		Set<NameCandidate> candidates = tag2CandidateMap.get(tag);
		if (null == candidates) {
			candidates = new HashSet<>();
		}
		return candidates;
	}

	public int getCandidateCountByTag(Tag tag) {
		Set<NameCandidate> candidates = tag2CandidateMap.get(tag);
		return null == candidates ? 0 : candidates.size();
	}

	/**
	 * The tag index is only a gate; candidates are then kept when their own getNameType() equals
	 * the tag, which can differ from the tag they were added under.
	 */
	public Set<NameCandidate> getCandidateByTagAndWord(Tag tag, String word) {
		Set<NameCandidate> candidates = new LinkedHashSet<>();
		if (null == tag || StringUtils.isEmpty(word)) {
			return candidates;
		}
		if (tag2WordsMap.containsKey(tag)) {
			Set<NameCandidate> allWordCandidates = word2NameCandidatesMap.get(word);
			if (null != allWordCandidates) {
				for (NameCandidate candidate : allWordCandidates) {
					if (candidate.getNameType().equals(tag)) {
						candidates.add(candidate);
					}
				}
			}
		}
		return candidates;
	}

	public int getWordCount(Tag tag) {
		Set<String> words = tag2WordsMap.get(tag);
		return words == null ? 0 : words.size();
	}

	public void addNameCandidateList(Tag tag, List<NameCandidate> candidates) {
		// A null or empty list, or a null tag, makes this a no-op.
		if (CollectionUtils.isEmpty(candidates) || null == tag) {
			return;
		}
		for (NameCandidate candidate : candidates) {
			addNameCandidate(tag, candidate);
		}
	}

	public void addNameCandidate(Tag tag, NameCandidate candidate) {
		if (null == tag || null == candidate) {
			return;
		}
		// All three indexes must be written here; if one step were skipped, lookups by tag and by
		// word would stop agreeing.
		addWord(tag, candidate);
		addCandidateByWord(tag, candidate);
		addCandidateByTag(tag, candidate);
	}

	private void addWord(Tag tag, NameCandidate candidate) {
		Set<String> words = tag2WordsMap.get(tag);
		if (null == words) {
			// The first candidate for a tag creates its set; later candidates with the same word
			// add nothing because the set drops duplicates.
			words = new LinkedHashSet<>();
			tag2WordsMap.put(tag, words);
		}
		words.add(candidate.getWord());
	}

	private void addCandidateByWord(Tag tag, NameCandidate candidate) {
		String word = candidate.getWord();
		Set<NameCandidate> candidates = word2NameCandidatesMap.get(word);
		if (null == candidates) {
			candidates = new LinkedHashSet<>();
			word2NameCandidatesMap.put(word, candidates);
		}
		candidates.add(candidate);
	}

	private void addCandidateByTag(Tag tag, NameCandidate candidate) {
		Set<NameCandidate> candidates = tag2CandidateMap.get(tag);
		if (candidates == null) {
			candidates = new LinkedHashSet<>();
			tag2CandidateMap.put(tag, candidates);
		}
		candidates.add(candidate);
	}

	/**
	 * Scans every candidate in every word bucket, so cost grows with the total number of
	 * candidates; the match is case-insensitive against the normalized name, not the stored word.
	 */
	public boolean hasExactMatchedCandidate(String word) {
		if (StringUtils.isEmpty(word)) {
			return false;
		}

		for (String key : word2NameCandidatesMap.keySet()) {
			for (NameCandidate candidate : word2NameCandidatesMap.get(key)) {
				if (StringUtils.equalsIgnoreCase(word, candidate.getNormalizedName())) {
					return true;
				}
			}
		}

		return false;
	}
}
