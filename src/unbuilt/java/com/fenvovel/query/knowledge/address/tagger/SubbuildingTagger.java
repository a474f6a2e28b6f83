/*
 * Finds one sub-building span, such as a unit word and its number, in a free-text query and splits
 * the query around it. tagSubbuilding splits the lowercased query into words. fuzzyMatch and
 * isDistanceValid compare each word and each adjacent pair with every unit prefix and suffix alias
 * of the country. getSubbuildingToken keeps the longest match per list, and getSubbuildingNo
 * widens the winning span to an adjacent short number. tagSubbuilding sets the query field before
 * getSubbuildingNo reads it, so getSubbuildingNo depends on being called from within
 * tagSubbuilding.
 */
package com.fenvovel.query.knowledge.address.tagger;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.parser.TokenType;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Tags input query for sub-building using edit-distance based match.
 */
class SubbuildingTagger
{
	private ACCountry country;
	private List<RootAliasContainer> unitPrefix;
	private List<RootAliasContainer> unitSuffix;
	String query;
	//Countries where sub building no come as prefix
	private final List<String> prefixSubbuildingNo = Arrays.asList("CHN");
	/**
	 * Either alias list may be null; tagSubbuilding then skips that list.
	 */
	public SubbuildingTagger(ACCountry country)
	{
		this.country = country;
		KnowledgeRepository repo = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
		this.unitPrefix = repo.getUnitPrefixList();
		this.unitSuffix = repo.getUnitSuffixList();
	}
	
	/**
	 * Entry point for tagging the data
	 * @return
	 */
	public KnowledgeTagResult tagSubbuilding(String query)
	{
		this.query = query;
		Token token1 = null, token2 = null;
		String normalizedQuery = query.toLowerCase();
		// A query containing digits/digits keeps the slash so a fraction stays one word, so unit
		// 4/2 main st gives unit, 4/2, main, st; otherwise slashes split too. Either branch
		// replaces this first split.
		String[] normalizedQueryArr = normalizedQuery.split("\\s");
		if (normalizedQuery.matches(".*\\d+/\\d+.*"))
		{
			normalizedQueryArr = normalizedQuery.split("[\\\\.\\,\\s]+");
		}
		else
		{
			normalizedQueryArr = normalizedQuery.split("[\\\\.\\,\\s/]+");
		}
		
		if(this.unitPrefix != null)
		{
			token1 = getSubbuildingToken(normalizedQuery, normalizedQueryArr, this.unitPrefix);
		}
		if(this.unitSuffix != null)
		{
			token2 = getSubbuildingToken(normalizedQuery, normalizedQueryArr, this.unitSuffix);
			
		}
		
		List<KnowledgeTag> result = new ArrayList<KnowledgeTag>();
		KnowledgeTagResult knowledgeResult = new KnowledgeTagResult(result);
		
		if(token1 == null && token2 == null)
		{
			result.add(new KnowledgeTag(query, TokenType.UNKNOWN));
			return knowledgeResult;
		}
		Token candidate = null;
		if (token1 == null && token2 != null)
		{
			candidate = token2;
		}
		if (token1 != null && token2 == null)
		{
			candidate = token1;
		}
		if (token1 != null && token2 != null)
		{
			// When both lists match, the longer span wins, and a tie keeps the prefix match.
			candidate = token1.getLength() < token2.getLength() ? token2 : token1;
		}
		candidate = getSubbuildingNo(candidate);
		int start = candidate.getStart();
		// Offsets found on the lowercased text cut the original query, so tags keep the caller's
		// case. If flat is a prefix alias, Flat 5 High St matches [0,4), which is widened to Flat
		// 5 [0,6). Start is 0, so nothing is inserted before, and " High St" is appended as
		// UNKNOWN.
		result.add(new KnowledgeTag(query.substring(candidate.getStart(),candidate.getEnd()),TokenType.SUB_BUILDING));
		if(start != 0)
		{
			result.add(0, new KnowledgeTag(query.substring(0,start),TokenType.UNKNOWN));
		}
		if (start + candidate.getLength() != query.length())
		{
			result.add(new KnowledgeTag(query.substring(start + candidate.getLength(), query.length()),
					TokenType.UNKNOWN));
		}
		return knowledgeResult;
	}
	
	private Token getSubbuildingNo(Token candidate)
	{
		if(this.prefixSubbuildingNo.contains(this.country.getIso3Name()))
		{
			// Takes the last piece of text before the unit word; an empty prefix splits into one
			// empty piece, which isValidSubbuildingNumber rejects.
			String[] arr = query.substring(0, candidate.getStart()).trim().split("[\\\\.\\,\\s]+");
			if(arr.length > 0 && isValidSubbuildingNumber(arr[arr.length-1]))
			{
				return new Token(query.substring(0, candidate.getStart()).lastIndexOf(arr[arr.length-1]),candidate.getEnd());
			}
		}else
		{
			String[] arr = query.substring(candidate.getEnd()).trim().split("[\\\\.\\,\\s]+");
			int i=0;
			// Empty leading pieces arise when the trimmed text starts with a dot or comma, and
			// they are skipped.
			while(i< arr.length && StringUtils.isEmpty(arr[i]))
			{
				i++;
			}
			
			if(arr.length >i && isValidSubbuildingNumber(arr[i]))
			{
				// The number is searched for from the end of the unit word, so the widened span
				// runs from the start of the unit word to the end of the number.
				return new Token(candidate.getStart(),query.indexOf(arr[i],candidate.getEnd())+arr[i].length());
			}
				
		}
		return candidate;
	}
	
	/**
	 * Accepts up to four digits (1204 but not 12345), up to three characters containing a digit
	 * (3b), or a single letter (b).
	 */
	private boolean isValidSubbuildingNumber(String subbuildingNo)
	{
		if(StringUtils.isBlank(subbuildingNo))
			return false;
		if(subbuildingNo.length() <5 && StringUtils.isNumeric(subbuildingNo))
			return true;
		if(subbuildingNo.length() <4 &&  subbuildingNo.matches(".*\\d+.*"))
			return true;
		if(subbuildingNo.length()< 2 &&  StringUtils.isAlpha(subbuildingNo))
			return true;
		
		return false;
	}

	/**
	 * Across all aliases of all containers the longest span is kept; on equal length the later
	 * alias replaces the earlier one.
	 */
	private Token getSubbuildingToken(String normalizedQuery, String[] normalizedQueryArr,List<RootAliasContainer> racList)
	{
		Token currentCandidate = null;
		for (Iterator itr = racList.iterator(); itr.hasNext();)
		{
			RootAliasContainer rac = (RootAliasContainer) itr.next();
			List<Alias> aliasList = rac.getAliasList();
			for(Iterator aliasItr = aliasList.iterator();aliasItr.hasNext();)
			{
				Alias alias = (Alias)aliasItr.next();
				String normaizedAlias = alias.getAliasName().toLowerCase();
				
				Token token = fuzzyMatch(normalizedQuery, normalizedQueryArr, normaizedAlias);
				if(token != null)
				{
					if(currentCandidate == null)
					{
						currentCandidate = token;
						continue;
					}
					currentCandidate = token.getLength() < currentCandidate.getLength() ? currentCandidate : token;
				}
				
			}
		}
		return currentCandidate;
	}

	/**
	 * A two-word match is returned at once. Otherwise the last matching single word is used.
	 * Offsets come from each word's own position, searched after the end of the previous word.
	 */
	private Token fuzzyMatch(String normalizedQuery, String[] normalizedQueryArr, String alias)
	{
		Token singleWordToken = null;
		int from = 0;
		for (int i = 0; i < normalizedQueryArr.length; i++)
		{
			String candidate = normalizedQueryArr[i];
			// Searching from the end of the previous word keeps repeated words at their own
			// positions.
			int wordStart = normalizedQuery.indexOf(candidate, from);
			from = wordStart + candidate.length();
			// Any digits/digits word counts as a single-word match for every alias, and a later
			// matching word replaces an earlier one.
			if (candidate.matches("\\d+/\\d+") || isDistanceValid(candidate, alias))
			{
				singleWordToken = new Token(wordStart, from);
			}
			// Two adjacent words are joined with one space and compared with the alias, so a
			// two-word alias can match a pair; the span then ends where the second word ends.
			if (i + 1 < normalizedQueryArr.length
					&& isDistanceValid(normalizedQueryArr[i] + " " + normalizedQueryArr[i + 1], alias))
			{
				return new Token(wordStart,
						normalizedQuery.indexOf(normalizedQueryArr[i + 1], from) + normalizedQueryArr[i + 1].length());
			}
			
		}
		return singleWordToken;
	}
	
	/**
	 * Periods and commas are removed from both sides, so apt. equals apt.
	 */
	private boolean isDistanceValid(String candidate, String alias)
	{
		candidate = replaceAll(candidate, new char[]
		{ '.', ',' }, '\0');
		
		alias = replaceAll(alias, new char[]
		{ '.', ',' }, '\0');
		
		if (candidate.equalsIgnoreCase(alias))
			return true;
		// Longer terms tolerate one edit, shorter ones must match exactly
		int distance = StringUtils.getLevenshteinDistance(candidate, alias);
		 
		// One edit is allowed only when the candidate exceeds five characters and the alias four:
		// apartmnt against apartment passes, while aptt against apt fails.
		return candidate.length() >5 && alias.length()>4? distance < 2 : distance == 0;
	}

	/**
	 * Each listed character is deleted; removed counts the earlier deletions so the index into the
	 * shrinking builder stays aligned with the original string.
	 */
	private String replaceAll(String string, char[] replace, char replacement)
	{
		StringBuilder returnBuilder = new StringBuilder(string);
		int removed = 0;
		for (int i = 0; i < string.length(); i++)
		{
			char currChar = string.charAt(i);
			for (int j = 0; j < replace.length; j++)
			{
				if (currChar == replace[j])
				{
					returnBuilder.deleteCharAt(i - removed);
					removed++;
				}
			}
		}
		return returnBuilder.toString();
	}
	/**
	 * A half-open character span [start, end) in the query; its length is end minus start.
	 */
	final class Token
	{
		private final int start, end;
		public Token(int start, int end)
		{
			super();
			this.start = start;
			this.end = end;
		}
		public int getStart()
		{
			return start;
		}
		public int getEnd()
		{
			return end;
		}
		public int getLength()
		{
			return end - start;
		}
		
		
	}
	
}
