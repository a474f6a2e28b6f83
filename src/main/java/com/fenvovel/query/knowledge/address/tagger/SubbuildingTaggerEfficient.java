/*
 * Tags a sub-building phrase (a unit word from the country's prefix list plus its number) in a
 * lowercased query. The constructor loads the country's knowledge repository, optionally a
 * variant, and gathers every prefix root and alias into a set. It then builds a fallback regex
 * from that set. tagSubbuilding first searches the words from getTokenList for the longest alias
 * or "#" word with a valid number, then tries the regex. It finally cuts the lowercased query into
 * unknown, sub-building and unknown tags.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Provides facilities to tag sub_building address tokens.
 *
 */

public class SubbuildingTaggerEfficient{
	
	private ACCountry country;
	Set<String> prefixAliasSet=new HashSet<String>();
	Set<String> suffixAliasSet=new HashSet<String>();
	private KnowledgeRepository repo;

	/**
	 * Ordinal endings that specialSuffixTokenization splits off a leading number, so "3rd" becomes
	 * "3" and "rd".
	 */
	private static String[] specialSuffixes=new String[]{"st", "nd", "rd"};
	private static List<String> specialIndicators=Arrays.asList(new String[]{});

	private Pattern subBuildingPattern = null;
	
	/**
	 * Matches a whole string of one letter, a hyphen and one to three digits, such as "a-12".
	 */
	private static final Pattern subBuildingDoorWithHyphen = Pattern.compile("[a-zA-Z]\\-[0-9]{1,3}");
	
	public SubbuildingTaggerEfficient(ACCountry country){
		this(country, null);
	}
	
	public SubbuildingTaggerEfficient(ACCountry country, String variant){
		this.country = country;
		
		// If no repository exists for the variant, the country's default repository is used.
		if (variant==null){
			repo = KnowledgeRepositoryFactory
					.getKnowledgeRepository(this.country.getIso3Name());
		}else{
			repo = KnowledgeRepositoryFactory
					.getKnowledgeRepository(this.country.getIso3Name(), variant);
			if (repo == null) {
				repo = KnowledgeRepositoryFactory
						.getKnowledgeRepository(this.country.getIso3Name());
			}
		}
		
		prefixAliasSet=initializeAliases(repo.getUnitPrefixList());
		subBuildingPattern = getSubBuildingPattern(prefixAliasSet);
	}
	
	private Set<String> initializeAliases(List<RootAliasContainer> lst){
		Set<String> result=new HashSet<String>();
		if (lst != null) {
			for (RootAliasContainer rAlias : lst) {
				// add root
				result.add(normalize(rAlias.getRoot()));
				for (Alias element : rAlias.getAliasList()) {
					// add each alias
					result.add(normalize(element.getAliasName()));
				}
			}
		}
		
		return result;
	}
	
	public KnowledgeTagResult tagSubbuilding(String query){
		return tagSubbuilding(query, null);
	}
	
	/**
	 * Tags the sub building
	 * @param query
	 * @return Tagged query with labels
	 */
	public KnowledgeTagResult tagSubbuilding(String query, Locale locale) {
		query=normalize(query, locale);
		Token token = tagSubbuildingByToken(query);
		// The sentinel is compared by identity, so the regex runs only when the word-based search
		// found nothing.
		if(token==NO_MATCHING_TOKEN){
			token = tagSubbuildingByRegex(query);
		}
		List<KnowledgeTag> result = new  LinkedList<KnowledgeTag>();
		KnowledgeTagResult rs = new KnowledgeTagResult(result);
		if (StringUtils.isEmpty(token.tokenString)) {
			result.add(new KnowledgeTag(query, TokenType.UNKNOWN));
			return rs;
		}
		// The character just before the match is a separator and is left out of the leading tag.
		// Example, with "apt" as the alias: "main st apt 5" gives unknown "main st", then
		// sub-building "apt 5" at 8..13. No trailing tag follows, because 13 is the query length.
		if (token.start > 0) {
			result.add(new KnowledgeTag(query.substring(0, token.start - 1), TokenType.UNKNOWN));
		}
		result.add(new KnowledgeTag(query.substring(token.start, token.end), TokenType.SUB_BUILDING));
		if (token.end < query.length()) {
			// A letter or digit right after the match (an ordinal suffix such as "st") is kept.
			int trailingStart = Character.isLetterOrDigit(query.charAt(token.end)) ? token.end : token.end + 1;
			result.add(new KnowledgeTag(query.substring(trailingStart, query.length()), TokenType.UNKNOWN));
		}
		return rs;
	}

	protected Token tagSubbuildingByRegex(String query) {
		Matcher m = subBuildingPattern.matcher(query);
		if (m.find()) {
			int start = m.start();
			int end = m.end();
			// The pattern starts with a separator character, which is dropped from the text and
			// from the start. A trailing space consumed by the pattern is dropped as well, so the
			// span covers just the prefix and number.
			String subBuilding = m.group().substring(1);
			start += 1;
			if (subBuilding.endsWith(" ")) {
				subBuilding = subBuilding.substring(0, subBuilding.length() - 1);
				end -= 1;
			}
			return new Token(start, end, subBuilding);
		}
		return NO_MATCHING_TOKEN;
	}

	private Pattern getSubBuildingPattern (Set<String> prefixAliases) {
		String separatorRegex = "(" + StringUtils.join(getSeparatorList(),"|") + ")";
		// The backslash separator is doubled so the regex reads a literal backslash rather than an
		// escape of the following "|".
		separatorRegex = separatorRegex.replace("\\", "\\\\");
		String prefixRegex = "(" + StringUtils.join(prefixAliases,"|") + ")";
		String noRegex = "([a-zA-Z]|[0-9]{1,3}|[0-9]{1,3}/[0-9]{1,3})";
		// Shape: separator, prefix alias, optional separator, then a letter, one to three digits
		// or a fraction of such runs, followed by a space or the end.
		String regex = separatorRegex + prefixRegex + separatorRegex + "?" + noRegex + "( |$)";
		return Pattern.compile(regex);
	}

	private Token tagSubbuildingByToken (String query) {
		List<Token> tokens = getTokenList(query);
		Token match = NO_MATCHING_TOKEN;
		int indexPrefix = 0;
		int indexNo = 0;
		for (int i = 0; i < tokens.size(); i++) {
			String token = clean(tokens.get(i).tokenString);
			// A candidate replaces the match only when its cleaned text is strictly longer than
			// the current span, so among equals the earliest word wins. indexPrefix and indexNo
			// record the words before and after the candidate for the checks below.
			if ((token.length() > match.getLength()) && isSubBuildingToken(prefixAliasSet, token)) {
				match = tokens.get(i);
				indexPrefix = i - 1;
				indexNo = i + 1;
			}
			if (i + 1 < tokens.size()) {
				// Two adjacent words joined by a space are checked as one alias, which covers unit
				// names made of two words.
				String multi_token = clean(tokens.get(i).tokenString + " " + tokens.get(i + 1).tokenString);
				if ((multi_token.length() > match.getLength()) && prefixAliasSet.contains(multi_token)) {
					match = new Token(tokens.get(i).start, tokens.get(i + 1).end, multi_token);
					indexPrefix = i - 1;
					indexNo = i + 2;
				}
			}
		} 
		
		// Zero length occurs only for the sentinel, since getTokenList drops empty words.
		if (match.getLength() == 0) {
			return match;
		}
		
		if(specialIndicators.contains(match.tokenString.toLowerCase(Locale.ROOT))){
			return match;
		}
		 
		boolean validMatch = false;
		// search sub-building No.
		if(indexNo < tokens.size()){
			if (isValidSubbuildingNumber(tokens.get(indexNo).tokenString)) {
				match = new Token(match.start, tokens.get(indexNo).end,
						match.tokenString + " " + tokens.get(indexNo).tokenString);
				validMatch = true;
			}
			
			// support doors with a hyphen, like a-12
			if(isSubBuildingWithHyphen(query, tokens, indexNo)) {
				// Because "-" is a separator, "a-12" arrives as two words. Their joined span is
				// checked against the hyphen pattern and, if it fits, becomes the end of the
				// match. For "apt a-12" the match grows from 0..5 to 0..8.
				int endPosition = tokens.get(indexNo+1).end;
				String tokenString = query.substring(tokens.get(indexNo).start, endPosition);
				match = new Token(match.start, endPosition, tokenString);
				validMatch = true;
			}
			
			// also match an ordinal before the prefix, like 3rd Floor: the number, then the suffix
			// split off it (not a separate word, as in "k st apt 5"), then the prefix
			if (indexPrefix >= 1 && indexPrefix < tokens.size()
					&& Arrays.asList(specialSuffixes).contains(tokens.get(indexPrefix).tokenString)) {
				// Example: "3rd floor x" splits into "3", "rd", "floor", "x". With "floor" as the
				// alias, "x" passes as a single letter, and the match then widens back to start at
				// "3", covering 0..11. This check runs only when some word follows the prefix.
				Token token = tokens.get(indexPrefix - 1);
				if (isValidSubbuildingNumber(token.tokenString) && Character.isLetter(query.charAt(token.end))) {
					match = new Token(tokens.get(indexPrefix - 1).start, match.end,
							token.tokenString + " " + match.tokenString);
					validMatch = true;
				}
			}
		}
		// search sub-building single token without space, like #12
		if (!validMatch) {
			// A "#" word such as "#12" counts only if the text after "#" is itself a valid number.
			// A plain alias with no number yields the sentinel, sending the caller to the regex.
			String matchString = match.getTokenString();
			String startString = getNoSpaceSubBuildingPrefix(matchString);
			if (startString != null) {
				if (isValidSubbuildingNumber(matchString.substring(startString.length()))) {
					validMatch = true;
				}
			}
		}
		
		if (validMatch) {
			return match;
		} else {
			return NO_MATCHING_TOKEN;
		}
	}
	
	public static boolean isSubBuildingDoorWithHyphen(String input){
		return subBuildingDoorWithHyphen.matcher(input).matches();
	}
	
	private boolean isSubBuildingWithHyphen(String originalQuery, List<Token> buildToken, int preIndexOfBuildNo){
		if(preIndexOfBuildNo+1 >= buildToken.size()){
			return false;
		}
		Token preToken = buildToken.get(preIndexOfBuildNo);
		Token postToken = buildToken.get(preIndexOfBuildNo+1);
		
		return isSubBuildingDoorWithHyphen(originalQuery.substring(preToken.start, postToken.end));
	}
	
	public static String getNoSpaceSubBuildingPrefix (String token) {
		List<String> prefixs = Arrays.asList("#");
		for (String prefix : prefixs) {
			if (token.startsWith(prefix)) {
				return prefix;
			}
		}
		return null;
	}
	
	private boolean isSubBuildingToken (Set<String> prefixAliases, String token) {
		if (prefixAliases.contains(token) || getNoSpaceSubBuildingPrefix(token) != null) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isValidSubbuildingNumber(String token) {
		if (StringUtils.isBlank(token))
			return false;

		// Accepts digits up to three characters, fractions up to five such as "12/34", and words
		// under four characters containing a digit. It also accepts single letters and any word
		// the repository gives a numeric word root for.
		if (token.length() < 4 && StringUtils.isNumeric(token)) {
			return true;
		} else if (token.length() < 6 && token.matches("\\d+/\\d+")) {
			return true;
		} else if (token.length() < 4 && token.matches(".*\\d+.*")) {
			return true;
		} else if (token.length() < 2 && StringUtils.isAlpha(token)) {
			return true;
		} else if(repo.getNumericWordRoot(token) != null) {
			return true;
		}

		return false;
	}
	
	

	private String normalize(String text) {
		return text.toLowerCase(Locale.ROOT);
	}

	private String normalize(String text, Locale locale) {
		String normalized = null;
		if (locale != null) {
			normalized = text.toLowerCase(locale);
		} else {
			normalized = text.toLowerCase(Locale.ROOT);
		}
		
		return normalized;
	}
	
	private String clean(String token) {
		return token.replaceAll("[\\.\\,]", "");
	}
	
	public List<Token> getTokenList (String query) {
		List<Token> tokens = new ArrayList<Token>();
		char[] separator = getSeparator();
		// Words are cut at separators, so runs of separators leave empty words. Leading and
		// trailing spaces, NULs, commas and dots are then stripped, with start and end moving
		// along so each span still points at the word's text. Example: "apt., 5" yields "apt" at
		// 0..3 and "5" at 6..7.
		char[] clean = new char[]{' ','\0',',','.'};
		int start = 0, end = 0;
		
		for (int i = 0; i < query.length(); i++) {
			for (int j = 0; j < separator.length; j++) {
				if (query.charAt(i) == separator[j]) {
					tokens.add(new Token(start, end, query.substring(start, end)));
					start = end + 1;
					break;
				}
			}
			end++;
		}
		
		if (start != end) {
			tokens.add(new Token(start, end, query.substring(start, end)));
		}
		
		for (Token token : tokens) {
			StringBuilder tokenString = new StringBuilder(token.getTokenString());
			
			for (int i = 0; i < tokenString.length(); i++) {
				boolean foundSpecial = false;
				char curChar = tokenString.charAt(i);
				for (int j = 0; j < clean.length; j++) {
					if (curChar == clean[j]) {
						tokenString.deleteCharAt(i);
						token.start++;
						i--;
						foundSpecial = true;
						break;
					}
				}
				
				if (!foundSpecial) {
					break;
				}
			}
			
			token.tokenString = tokenString.toString();
			
		}
		
		for (Token token : tokens) {
			StringBuilder tokenString = new StringBuilder(token.getTokenString());
			
			for (int i = tokenString.length() - 1; i >= 0; i--) {
				boolean foundSpecial = false;
				char curChar = tokenString.charAt(i);
				for (int j = 0; j < clean.length; j++) {
					if (curChar == clean[j]) {
						tokenString.deleteCharAt(i);
						token.end--;
						foundSpecial = true;
						break;
					}
				}
				
				if (!foundSpecial) {
					break;
				}
			}
			
			token.tokenString = tokenString.toString();
			
		}
		
		// Ordinal splitting comes before empty-word removal because it can leave an empty number
		// part behind.
		specialSuffixTokenization(tokens);
		
		for (Iterator<Token> it = tokens.iterator(); it.hasNext();) {
			if (it.next().tokenString.isEmpty()) {
				it.remove();
			}
		}
		
		return tokens;
	}
	
	private char[] getSeparator () {
		char[] separator;
		// Italy also splits on "/", so a fraction like "12/3" becomes two words there.
		if (ACCountry.ITALY.equals(country)) {
			separator = new char[]{' ', '\\', '-', '/'};
		} else {
			separator = new char[]{' ', '\\', '-'};
		}
		
		return separator;
	}
	
	private List<String> getSeparatorList () {
		List<String> separatorList = new ArrayList<String>();
		for (char ele : getSeparator()) {
			separatorList.add(new String(new char[]{ele}));
		}
		return separatorList;
	}
	
	private static void specialSuffixTokenization(List<Token> tokens) {
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			String tokenString = token.tokenString;
			
			for (int j = 0; j < specialSuffixes.length; j++) {
				if (tokenString.endsWith(specialSuffixes[j])) {
					// A word ending in an ordinal suffix whose rest is numeric is cut in two. The
					// suffix becomes a new word inserted after it, and i skips that new word.
					// Since isNumeric in this library returns true for an empty string, a bare
					// "st" also splits, leaving an empty word that getTokenList removes.
					String stNum = tokenString.substring(0, tokenString.length() - 2);
					if (StringUtils.isNumeric(stNum)) {
						tokens.add(i + 1, new Token(token.end - 2, token.end, specialSuffixes[j]));
						token.end -= 2;
						token.tokenString = tokenString.substring(0, tokenString.length() - 2);
						++i;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Shared sentinel with empty text and a zero span.
	 */
	private static final Token NO_MATCHING_TOKEN = new Token(0, 0, "");
	
	/**
	 * start and end are a span into the normalized query and are adjusted in place while
	 * tokenizing. tokenString may differ from the text in that span, as for joined or cleaned
	 * words.
	 */
	public static class Token {
		
		public int start;
		public int end;
		public String tokenString;
		
		public Token(int start, int end, String tokenString) {
			this.start = start;
			this.end = end;
			this.tokenString = tokenString;
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}

		public int getLength() {
			return end - start;
		}
		
		public String getTokenString() {
			return tokenString;
		}
		
		@Override
		public String toString() {
			return tokenString + ";";
		}
	}

}
