package com.fenvovel.query.knowledge.address.tagger.street;

import com.fenvovel.query.knowledge.address.tagger.KnowledgeTag;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTagResult;
import com.fenvovel.search.commons.parser.TokenType;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class USStreetCandidateGenerator extends AbstractStreetCandidateGenerator {

    public USStreetCandidateGenerator(KnowledgeRepository knowledgeRepository) {
        super(knowledgeRepository);
        streetPatternRank = Arrays.asList(
                "DPND", "DNSD", "DNDS", "DPN", "PND", "NSD", "DNS", "PNS", "DND", "NDS", "PN", "ND", "NS", "DN", "N");
    }

	@Override
	protected void tag(String input) {
		// A space after each apostrophe splits "o'neil" into "o'" and "neil". Whitespace, commas
		// and hyphens separate tokens.
		generateCandidates(input.replaceAll("'", "' ").toLowerCase(Locale.ROOT).split("[\\s\\,\\-]+"), 0, null);
	}

	/**
	 * Generate tagging per token
	 * Add to result, assuming it is then passed on to tag next token
	 * @param tokens
	 * @param i
	 * @param result
	 */
	private void generateCandidates(String[] tokens, int i, KnowledgeTagResult result) {
		// Position 0 always starts a new, empty result and ignores the one passed in.
		if (i == 0) {
			List<KnowledgeTag> list = new ArrayList<KnowledgeTag>();
			result = new KnowledgeTagResult(list);
		}

		if (i == tokens.length) {
			// A finished path keeps one suffix, merges neighbouring tags of the same type, and is
			// added only if not already present.
			KnowledgeTagResult merged = mergeConsequent(keepOneStreet(result));
			if (!candidateList.contains(merged))
				candidateList.add(merged);
			return;
		}

		// recursive n-gram brute force tagging, n = [3;0]
		// until end of token list
		attemptTaggingNGram(result, tokens, i, 3);
		attemptTaggingNGram(result, tokens, i, 2);
		attemptTaggingNGram(result, tokens, i, 1);
		attemptTaggingNGram(result, tokens, i, 0);
	}

	/**
	 * n-gram match as much as possible
	 * 4gram, 3gram, 2gram, 1gram
	 * @param result
	 * @param tokens
	 * @param idx
	 * @param N n-gram = N + 1
	 */
	private void attemptTaggingNGram(KnowledgeTagResult result, String[] tokens, int idx, int N) {
		// This skips n-grams that would run past the end. With 3 tokens at index 0, N=3 is skipped
		// and N=2 covers all three.
		if (idx + N >= tokens.length)
			return;

		StringBuilder sb = new StringBuilder();
		for (int i = idx; i <= idx + N; i++) {
			sb.append(tokens[i] + " ");
		}
		String strToken = sb.toString().trim();

		// x n-gram may be candidate for more than 1 tag type
		if (hasTag(result, TokenType.STREET_NAME)) {
			attemptTagging(strToken, streetSuffix, TokenType.STREET_SUFFIX, result, tokens, idx + N);
		} else {
			attemptTagging(strToken, streetPrefix, TokenType.STREET_PREFIX, result, tokens, idx + N);
		}
		attemptTagging(strToken, direction, TokenType.DIRECTION, result, tokens, idx + N);
		// A street name is always accepted, so every path can reach the end.
		attemptTagging(strToken, null, TokenType.STREET_NAME, result, tokens, idx + N);
	}

	/**
	 * find root name and construct return value
	 *
	 * @param strToken
	 * @param seed
	 * @param tokenType
	 */
	private boolean attemptTagging(String strToken, List<RootAliasContainer> seed, TokenType tokenType, KnowledgeTagResult result, String[] tokens, int idx) {
		KnowledgeTagResult newResult = new KnowledgeTagResult(result);
		if (TokenType.STREET_NAME.equals(tokenType)) {
			newResult.getResult().add(new KnowledgeTag(strToken, tokenType));
			generateCandidates(tokens, idx + 1, newResult);
			return true;
		}

		if (seed == null)
			return false;

		// The match is case-insensitive against aliases only. The token itself is stored, not the
		// root.
		String rootStr = getRootName(strToken, seed);
		if (rootStr != null) {
			newResult.getResult().add(new KnowledgeTag(strToken, tokenType));
			generateCandidates(tokens, idx + 1, newResult);
			return true;
		}
		return false;
	}


	/**
	 * Search string in alias set
	 * @param val
	 * @param aliasSet
	 * @return
	 */
	private String getRootName(String val, List<RootAliasContainer> aliasSet) {
		for (RootAliasContainer root : aliasSet) {
			for (Alias alias : root.getAliasList()) {
				if (val.equalsIgnoreCase(alias.getAliasName())) {
					return val;
				}
			}
		}

		return null;
	}

	// Keep consequent street name/prefix/suffix as 1 entity
	private KnowledgeTagResult mergeConsequent(KnowledgeTagResult result) {
		if (result == null || result.getResult() == null)
			return result;

		LinkedList<KnowledgeTag> candidates = new LinkedList<KnowledgeTag>();
		KnowledgeTag prev = null;
		for (KnowledgeTag tag : result.getResult()) {
			// Neighbouring tags of the same type are joined with a space, e.g. two name tags
			// "main" and "park" become "main park".
			if (prev != null && tag.getTokenType() == prev.getTokenType()) {
				candidates.remove(prev);
				candidates.add(new KnowledgeTag(prev.getToken() + " " + tag.getToken(), tag.getTokenType()));
			} else
				candidates.add(tag);

			prev = candidates.getLast();
		}

		return new KnowledgeTagResult(candidates);
	}

	private boolean hasTag(KnowledgeTagResult result, TokenType tagType) {
		if (result == null || result.getResult() == null)
			return false;

		for (KnowledgeTag tag : result.getResult()) {
			if (tag.getTokenType() == tagType)
				return true;
		}

		return false;
	}

	/**
	 * Make sure that there is one street suffix in result, if more, only keep the last one
	 * and turn the earlier ones into street names
	 * @param result
	 * @return
	 */
	private KnowledgeTagResult keepOneStreet(KnowledgeTagResult result) {
		// The walk runs from the end, so the last suffix is kept and earlier suffixes become
		// street names: S N S becomes N N S.
		ListIterator<KnowledgeTag> i = result.getResult().listIterator(result.getResult().size());
		boolean found = false;
		while (i.hasPrevious()) {
			KnowledgeTag tag = i.previous();
			if (!found || tag.getTokenType() != TokenType.STREET_SUFFIX) {
				if (tag.getTokenType() == TokenType.STREET_SUFFIX)
					found = true;

				continue;
			}

			tag.setTokenType(TokenType.STREET_NAME);
		}

		return result;
	}
}
