/*
 * Finds a unit word from the country's prefix and suffix alias lists in a query, widens it to take
 * in a nearby unit number, and cuts the query into unknown, sub-building and unknown tags.
 * Matching runs on a lowercased copy split into words, with one edit tolerated for long words. The
 * query field is written by tagSubbuilding and read by getSubbuildingNo, so the number lookup
 * depends on tagSubbuilding having stored the current query first.
 */
package com.fenvovel.query.knowledge.address.tagger;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.commons.parser.TokenType;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Provides facilities to tag sub_building address tokens.
 *
 */

class SubbuildingTagger {
	
	private ACCountry country;
	private List<RootAliasContainer> unitPrefix;
	private List<RootAliasContainer> unitSuffix;
	
	String query;
	private final List<String> prefixSubbuildingNo = Arrays.asList("CHN");
	

	
	public SubbuildingTagger(ACCountry country){
		this.country = country;
		KnowledgeRepository repo = KnowledgeRepositoryFactory
				.getKnowledgeRepository(this.country.getIso3Name());
		
		this.unitPrefix=repo.getUnitPrefixList();
		this.unitSuffix=repo.getUnitSuffixList();
	}

	/**
	 * Tags the sub building
	 * @param query
	 * @return Tagged query with labels
	 */
	public KnowledgeTagResult tagSubbuilding(String query) {
		Token tokenPrefix = null;
		Token tokenSuffix = null;
		this.query=query;
		String lowerQuery = query.toLowerCase(Locale.ROOT);
		String[] tokens = lowerQuery.split("\\s");

		// match to the patterns of sub-building
		String patternString;
		// When the query holds a fraction such as "12/3", the slash is left out of the split
		// pattern so the fraction stays one word, which fuzzyMatch accepts by itself. Otherwise
		// slashes also split words.
		if (lowerQuery.matches(".*\\d+/\\d+.*")) {
			patternString = "[\\\\.\\,\\s]+";
		} else {
			patternString = "[\\\\.\\,\\s/]+";
		}
		String tokensOnlySingleWord[] = lowerQuery.split(patternString);

		if (unitPrefix!=null)
			tokenPrefix=getSubbuildingToken(lowerQuery, tokensOnlySingleWord, unitPrefix);
		if (unitSuffix!=null)
			tokenSuffix=getSubbuildingToken(lowerQuery, tokensOnlySingleWord, unitSuffix);

		List<KnowledgeTag> result = new ArrayList<>();
		KnowledgeTagResult rs = new KnowledgeTagResult(result);
		
		// create the return result
		if (tokenPrefix == null && tokenSuffix == null) {
			result.add(new KnowledgeTag(query, TokenType.UNKNOWN));
			return rs;
		}

		Token token=null;
		if (tokenPrefix==null && tokenSuffix!=null)
			token=tokenSuffix;

		if (tokenPrefix!=null && tokenSuffix==null) 
			token=tokenPrefix;

		// When both lists match, the suffix match wins only if it is strictly longer, so a tie
		// goes to the prefix match.
		if (tokenPrefix!=null && tokenSuffix!=null){
			if (tokenPrefix.getLength()<tokenSuffix.getLength())
				token=tokenSuffix;
			else token = tokenPrefix;
		}

		Token subNoToken = getSubbuildingNo(token);

		int offset = subNoToken.getStart();
		result.add(new KnowledgeTag(
				query.substring(subNoToken.getStart(), subNoToken.getEnd()), TokenType.SUB_BUILDING));
		
		
		// Example, with "apt" as an alias matched at 0..3: "apt 5 main st" widens to 0..5. This
		// gives the sub-building tag "apt 5" and then the unknown tag " main st", which keeps its
		// leading space. No leading tag is added because the offset is 0.
		if (offset != 0)
			result.add(0, new KnowledgeTag(query.substring(0, offset), TokenType.UNKNOWN));
		if (offset + subNoToken.getLength() != query.length())
			result.add(new KnowledgeTag(
					query.substring(offset + subNoToken.getLength(), query.length()),
					TokenType.UNKNOWN));
		
		return rs;

	}

	// extract the sub building number
	private Token getSubbuildingNo(Token subToken) {
		String subNoString;

		// For countries in the list, the number comes before the unit word. The last word before
		// it is taken, and the span starts where that word last occurs. Elsewhere the first word
		// after the unit word is used. With no valid number, the unit token comes back unchanged.
		if (prefixSubbuildingNo.contains(country.getIso3Name())) {
			String[] tokens = query.substring(0, subToken.getStart()).trim().split("[\\\\.\\,\\s]+");
			if (tokens.length > 0 && isValidSubbuildingNumber(tokens[tokens.length - 1])) {
				subNoString = tokens[tokens.length - 1];
				return new Token(query.substring(0, subToken.getStart()).lastIndexOf(subNoString),
						subToken.getEnd());
			}

		} else {
			String[] tokens = query.substring(subToken.getEnd()).trim().split("[\\\\.\\,\\s]+");
			int i = 0;
			// Splitting a remainder that begins with a separator, such as ", 5", yields a leading
			// empty string, which this loop skips.
			while (i < tokens.length && StringUtils.isEmpty(tokens[i])) {
				i++;
			}
			if (tokens.length > i && isValidSubbuildingNumber(tokens[i])) {
				subNoString = tokens[i];
				return new Token(subToken.getStart(),
						query.indexOf(subNoString, subToken.getEnd()) + subNoString.length());

			}
		}
		return subToken;

	}

	// define the valid subbuilding number
	private boolean isValidSubbuildingNumber(String token) {
		// Accepts all-digit words under five characters, any word under four characters containing
		// a digit, and a single letter. So "12b" and "b" pass, while "12345" and "ab" fail.
		if (StringUtils.isBlank(token))
			return false;

		if (token.length() < 5 && StringUtils.isNumeric(token)) {
			return true;
		} else if (token.length() < 4 && token.matches(".*\\d+.*")) {
			return true;
		} else if (token.length() < 2 && StringUtils.isAlpha(token)) {
			return true;
		}

		return false;
	}

	// get the Token using the matching string
	private Token getSubbuildingToken(String query, String[] tokens, List<RootAliasContainer> unitNames) {
		Token subTokens = null;
		// Tries every alias of every container and keeps the longest span. On equal length, the
		// later alias replaces the earlier one.
		for (RootAliasContainer unitPre : unitNames) {
			for (Alias aliasElement: unitPre.getAliasList()) {
				String aliasString = aliasElement.getAliasName().toLowerCase(Locale.ROOT);
				Token tempToken = fuzzyMatch(query, tokens, aliasString);

				if (tempToken == null) {
					continue;
				} else if (subTokens == null) {
					subTokens = tempToken;
				} else if (tempToken.getLength() >= subTokens.getLength()) {
					subTokens = tempToken;
				}
			}
		}
		return subTokens;
	}

	// compare the distance between the term and predefined set
	private Token fuzzyMatch(String query, String[] tokens, String aliasString) {
		// A single-word match is remembered, but a later matching word overwrites it. The first
		// matching pair of adjacent words returns at once with a span covering both.
		Token tokenReturn = null;
		int from = 0;
		for (int i = 0; i < tokens.length; i++) {
			// each word's own position, searched after the end of the previous word
			int start = query.indexOf(tokens[i], from);
			from = start + tokens[i].length();

			// treat a fraction like 50/50 as a match
			if(tokens[i].matches("\\d+/\\d+")){
				tokenReturn = new Token(start, from);
			}
			// compare term to predefined set
			else if (isDistanceValid(tokens[i], aliasString)) {

				tokenReturn = new Token(start, from);
			}
			
			// return value for multi-term
			if (i + 1 < tokens.length) {
				if (isDistanceValid(tokens[i] + " " + tokens[i + 1], aliasString)) {
					return new Token(start,
							query.indexOf(tokens[i + 1], from) + tokens[i + 1].length());
				}
			}
		}
		return tokenReturn;
	}

	// limit the distance
	private boolean isDistanceValid(String str1, String str2) {
		
		// Dots and commas are removed before comparing. Apart from an exact case-insensitive
		// match, one edit is allowed only when the first string is over five characters and the
		// second over four. So "apartmnt" against "apartment" (distance 1) passes, while "ste"
		// against "st" fails.
		str1 = replaceAll(str1, new char[]{'.', ','}, '\0');
		str2 = replaceAll(str2, new char[]{'.', ','}, '\0');
		
		if(str1.equalsIgnoreCase(str2))
			return true;
		
		int distance =  StringUtils.getLevenshteinDistance(str1, str2);

		if (str1.length() > 5 && str2.length() > 4) {
			return distance < 2;
		} else {
			return distance == 0;
		}
	}
	
	// remove the given characters
	private String replaceAll(String src, char[] targets, char repl) {

		StringBuilder strBuild = new StringBuilder(src);
		// removed counts earlier deletions so the builder index stays aligned with src. For
		// example, "a.b," loses "." at 1 and then "," at 3-1=2, giving "ab".
		int removed = 0;
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			for (int j = 0; j < targets.length; j++) {
				if (c == targets[j]) {
					strBuild.deleteCharAt(i - removed);
					removed++;
				}
			}
		}

		return strBuild.toString();
	}

	// store the token information
	final class Token {

		/**
		 * Half-open span [start, end) into the query.
		 */
		private final int start;
		private final int end;

		public Token(int mStart, int mEnd) {
			this.start = mStart;
			this.end = mEnd;
		}

		public int getStart() {
			return this.start;
		}

		public int getEnd() {
			return this.end;
		}

		public int getLength() {
			return this.end - this.start;
		}
	}
}
