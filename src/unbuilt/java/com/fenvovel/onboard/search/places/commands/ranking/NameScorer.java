/*
 * Scores how well a place's names match the user's query, where a lower value means a better
 * match. score(POI, String, String) is the entry point. Exact match types return 0, and acronym or
 * ideograph wordgram cases return a length gap. Otherwise selectNameByUserInput scores the
 * default, official and other names, stores the lowest on the POI and picks a display name. Each
 * name comparison first runs preprocess, which fills per-language query fields. It then runs rank,
 * which uses matchWord, matchFuzzy or matchPack to grade every query word and name word before
 * turning the grades into a penalty. Those fields, interruptPenaltySocre and packedStrings are
 * overwritten on every call, so preprocess must run before rank on the same instance.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.commons.analyzers.number.Word2NumberTranslater;
import com.fenvovel.onboard.commons.datatypes.Language;
import com.fenvovel.onboard.commons.analyzers.preprocess.CosePreprocessorBasic;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.knowledge.KnowledgeFactory;
import com.fenvovel.onboard.commons.utils.AcronymHelper;
import com.fenvovel.onboard.commons.utils.stemers.WordStemmer;
import com.fenvovel.search.commons.language.LanguageConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.search.spell.LevensteinDistance;

public class NameScorer extends CoseScorer {

	/**
	 * Set from the POI's match type by preprocess; rank uses it to choose the word, fuzzy or
	 * packed matcher.
	 */
	protected com.fenvovel.onboard.commons.datatypes.MatchType strategyType = com.fenvovel.onboard.commons.datatypes.MatchType.FUZZY; 
	/**
	 * Entries line up by index with the language array passed to preprocess, as do qWords,
	 * isMeaningless and stemedPackedQueryLen.
	 */
	protected List<String> packedQuery = null; // each query,s packed str
	protected List<String[]> qWords = null; // each query,s words
	/**
	 * Each entry is word@LANGUAGE, so the same word can count as filler in one language and not in
	 * another.
	 */
	private static final String MEANINGLESS_STR="an@ENGLISH,of@ENGLISH,on@ENGLISH,at@ENGLISH,in@ENGLISH,the@ENGLISH,inc@ENGLISH,svc@ENGLISH,service@ENGLISH,services@ENGLISH,"
	+	"co@ENGLISH,com@ENGLISH,company@ENGLISH,ctr@ENGLISH,center@ENGLISH,llc@ENGLISH,corp@ENGLISH,and@ENGLISH,n@ENGLISH,out@ENGLISH,"+
	"aux@FRENCH,au@FRENCH,de@FRENCH,et@FRENCH,le@FRENCH,la@FRENCH,des@FRENCH,les@FRENCH,du@FRENCH,a@FRENCH,"
	+	"la@SPANISH,el@SPANISH,de@SPANISH,del@SPANISH,a@SPANISH,al@SPANISH,sa@SPANISH,ltda@SPANISH,\u5e97@CHINESE,\u7ad9@CHINESE,"
	+	"\u98ce\u666f\u533a@CHINESE,\u516c\u53f8@CHINESE";

	/**
	 * One flag array per language, one flag per query word, true when that word is in the
	 * meaningless set.
	 */
	protected List<boolean[]> isMeaningless = null;

	/**
	 * Used as the length limit when matchPack generates candidates.
	 */
	protected List<Integer> stemedPackedQueryLen = null;

	/**
	 * Similarity bands: above 0.849 is similar_High, above 0.749 is similar_Mid, and above 0.67 is
	 * similar.
	 */
	protected static final double lowSimilarity = 0.67;
	protected static final double midSimilarity = 0.749;
	protected static final double highSimilarity = 0.849;

	/**
	 * Top of the scale returned to callers; a name score of MAX_NAME_SCORE maps to this value.
	 */
	private static final double MAX_SCORE = 10000.0;

	/**
	 * Weight applied to a meaningless word's penalty when the query has at most two words.
	 */
	private final double highFreqRatio ;
	private static CosePreprocessorBasic processer = new CosePreprocessorBasic();
	private Set<String> meaninglessWordsSet;

	/**
	 * Penalty rank returns when no query word matches at all, including when the query yields no
	 * words.
	 */
	private final double MAX_NAME_SCORE = 3000.0;

	/**
	 * Reset by each per-name score call: 120 when Chinese is scored, otherwise 5. It is added once
	 * when matched name words are not consecutive.
	 */
	private int interruptPenaltySocre = 5;
	/**
	 * Must be set before selectNameByUserInput runs with a non-empty title, because its loop walks
	 * this list without a null check.
	 */
	private List<String> displayLanguages ;
	
	/**
	 * Reused candidate buffer, cleared and refilled by generateEnums on each fuzzy or packed
	 * match.
	 */
	private ArrayList<PackedString> packedStrings = new ArrayList<PackedString>();
	
	public NameScorer() {
		super();
		meaninglessWordsSet = getMeaninglessWordsSet();

		highFreqRatio = Double.parseDouble("0.3");
	}
	
	/**
	 * Splits MEANINGLESS_STR on commas into a sorted set of word@LANGUAGE keys.
	 */
	private Set<String> getMeaninglessWordsSet() {

		String[] intMeaninglessWords = MEANINGLESS_STR.split(",");
		TreeSet<String> meaninglessWordsSet = new TreeSet<String>();
		for (String meaninglessWord : intMeaninglessWords) {
			meaninglessWordsSet.add(meaninglessWord);
		}
		return meaninglessWordsSet;
	}

	/**
	 * Finds the lowest score across the default name, every official name and every other name,
	 * and records which name produced it in matchedName. It also keeps the best name per language
	 * so a display name can be chosen. It always replaces poiNameForRank and stores bestNameScore,
	 * even when sName is empty.
	 */
	public void selectNameByUserInput(POI poi, String sName,String alternativeName)
	{
		// Stays Double.MAX_VALUE when the title is empty or the POI has no names to score.
		double bestNameScore=Double.MAX_VALUE;
		if(!StringUtils.isEmpty(sName))
		{
			// Exactly one language is scored: Chinese when a Chinese-habit region meets a query
			// with ideographs, otherwise English.
			Set<Language> languages = new HashSet<Language>();
			//If the query word contain ideographs , use chinese:Save  Time to reduce calculations
			if (KnowledgeHelper.isChineseHabitRegion()&&AcronymHelper.containsIdeoGraphs(sName))	{
				languages.add(Language.CHINESE);
			} else {
				languages.add(Language.ENGLISH);
			}

			//get best score for default name
			boolean bAlternativeName = (KnowledgeHelper.isChineseHabitRegion() && null!=alternativeName && !alternativeName.isEmpty() && !alternativeName.equals(sName));

			// The default name is always recorded as the matched name first, so official and other
			// names replace it only by scoring strictly lower.
			if(poi.getName() != null)
			{
				double curNameScore = score(sName, poi.getName(), poi, languages);
				poi.setMatchedName(poi.getName());
				if (bAlternativeName){
					curNameScore = Math.min(curNameScore, score(alternativeName, poi.getName(), poi, languages));
				}
				bestNameScore =Math.min(curNameScore,bestNameScore);
			}
			//get best score for official and other name
			Map<String,String> officialNames =new HashMap<String,String>();
			Map<String,String> otherNames =new HashMap<String,String>();
			// The alternative title is scored only after the main title has beaten the running
			// best. Its lower result then feeds only the per-language choice below, not
			// bestNameScore.
			Map<String,List<String>> pointOfficialNames = poi.getPoiNameForRank().getOfficialNames();
			if(pointOfficialNames!=null) {
				for(Map.Entry<String,List<String>> entry : pointOfficialNames.entrySet())
				{
					double curLangBestNameScore = Double.MAX_VALUE;
					for(String name : entry.getValue())
					{
						double curNameScore = score(sName, name, poi, languages);
						if(curNameScore< bestNameScore)
						{
							bestNameScore = curNameScore;
							poi.setMatchedName(name);
							if (bAlternativeName) {
								curNameScore = Math.min(curNameScore, score(alternativeName, name, poi, languages));
							}
						}
						if(curNameScore<curLangBestNameScore)
						{
							officialNames.put(entry.getKey(), name);
							curLangBestNameScore = curNameScore;
						}
					}
				}
			}
			Map<String,List<String>> pointOtherNames = poi.getPoiNameForRank().getOtherNames();
			if(pointOtherNames!=null)
			{
				for(Map.Entry<String,List<String>> entry : pointOtherNames.entrySet())
				{
					double curLangBestNameScore = Double.MAX_VALUE;
					for(String name : entry.getValue())
					{
						double curNameScore = score(sName, name, poi, languages);
						if(curNameScore< bestNameScore)
						{
							bestNameScore = curNameScore;
							poi.setMatchedName(name);
							if (bAlternativeName) {
								curNameScore = Math.min(curNameScore, score(alternativeName, name, poi, languages));
							}
						}
						if(curNameScore<curLangBestNameScore)
						{
							otherNames.put(entry.getKey(), name);
							curLangBestNameScore = curNameScore;
						}
					}
				}
			}
			
			if (poi.getName() != null)
			{
				// Lucene's getDistance returns a similarity of 1 minus edits over the longer
				// length, so hd recovers the edit count. When it equals how much shorter the
				// matched name is, the matched name was formed only by deleting characters and is
				// cleared. For example, "Central Park Cafe" (17) and "Central Cafe" (12) give 5
				// edits and a gap of 5, so it is cleared. Identical names give 0 and 0.
				double hd = (1.0 - new LevensteinDistance().getDistance(poi.getName(), poi.getMatchedName())) * Math.max(poi.getName().length(), poi.getMatchedName().length());
				if (poi.getName().length() - poi.getMatchedName().length() == Math.abs(hd))
					poi.setMatchedName(null);
			}
			
			
			//setting selected Names
			for(String lang : displayLanguages)
			{
				// The first display language with any candidate wins, and an official name beats
				// an other name in that language.
				if(officialNames.containsKey(lang))
				{
					poi.setName(officialNames.get(lang));
					poi.setSelectedLang(lang);
					break;
				}
				else if(otherNames.containsKey(lang))
				{
					poi.setName(otherNames.get(lang));
					poi.setSelectedLang(lang);
					break;
				}
			}
		}
		// Clears the name lists once they are used, so a later call scores only the current
		// default name.
		poi.setPoiNameForRank(new POI.POINameForRank());
		poi.setBestNameScore(bestNameScore);
	}
	
	
	/**
	 * A cached bestNameScore of zero or more is reused. Only a value below -0.0001 makes
	 * selectNameByUserInput run again.
	 */
	@Override
	public double score(POI poi, String originTitle, String alternativeTitle) {
		// matched poi should be ranked on top
		if (isExactMatch(poi.getMatchType())) {
			return 0.0;
		}

		// Because && binds tighter than ||, ACRONYM_PREFIX takes this branch on its own. The CN
		// wordgram case also needs ideographs in the name and none in the title. The result is the
		// extra length times 32, so a 10-character name and a 4-character title give 6 << 5 = 192.
		if ((poi.getMatchType() == com.fenvovel.onboard.commons.datatypes.MatchType.ACRONYM_PREFIX
				|| (Region.is(Region.CN)
						&& (poi.getMatchType() == com.fenvovel.onboard.commons.datatypes.MatchType.LANDMARK_WORDGRAM
								|| poi.getMatchType() == com.fenvovel.onboard.commons.datatypes.MatchType.AIRPORT_WORDGRAM) && AcronymHelper
							.containsIdeoGraphs(poi.getName())) && !AcronymHelper
					.containsIdeoGraphs(originTitle))) {
			// make exactly match words on top, short words on top
			return Math.max(0, poi.getName().length() - originTitle.length()) << 5;

		} else {
			double bestNameScore;
			if (poi.getBestNameScore() > -0.0001)
					{

				bestNameScore = poi.getBestNameScore();
							
			} else {
				selectNameByUserInput(poi, originTitle,alternativeTitle); 

				bestNameScore = poi.getBestNameScore();
			}

			// Rescales to 0..10000 and truncates, so 300 becomes 1000. A Double.MAX_VALUE score
			// narrows to Integer.MAX_VALUE under Java's double-to-int rule.
			return (int) ((bestNameScore / MAX_NAME_SCORE) * MAX_SCORE);
		}
	}

	private boolean isExactMatch(com.fenvovel.onboard.commons.datatypes.MatchType matchType) {
		return com.fenvovel.onboard.commons.datatypes.MatchType.isExactMatchType(matchType);
	}

	/**
	 * Scores one candidate name against one query, where lower is better. The query is
	 * preprocessed again on every call. In Chinese-habit regions a trailing parenthesised part is
	 * split off, so rank can tell head words from words inside the brackets.
	 */
	private double score(String entireString, String scoredStr, POI poi, Set<Language> languages) {
		// Convert to simplified Chinese before comparing
		if (Region.is(Region.TW) && languages.contains(Language.CHINESE)) {
			// Both strings are converted, so traditional and simplified forms of the same name
			// compare equal.
			entireString = LanguageConverter.convertToSimplifiedChinese(entireString);
			scoredStr = LanguageConverter.convertToSimplifiedChinese(scoredStr);
		}
		String[] words = null;
		double bestScore = Double.MAX_VALUE;

		Language[]lge=languages.toArray(new Language[]{});
		preprocess(entireString, lge,poi.getMatchType());

		interruptPenaltySocre = languages.contains(Language.CHINESE) ? 120 : 5 ;
		int headWordNum=0;
		for (Language language : lge) {
			words = null;
			// Only a name ending in an ASCII or full-width closing bracket gets a split position.
			// A missing opening bracket gives -1, and the range check below skips it.
			if(KnowledgeHelper.isChineseHabitRegion()&&!scoredStr.isEmpty())
			{
				int pos=scoredStr.length();
				switch (scoredStr.charAt(pos-1)) {
					case ')':
						pos=scoredStr.lastIndexOf('(');
						break;
					case '\uff09':
						pos=scoredStr.lastIndexOf('\uff08');
						break;
					default:
						break;

				}
				if(pos<scoredStr.length() && pos>=0)
				{
					// head Name;
					String head=scoredStr.substring(0,pos);
					//When head str ==query str
					if(KnowledgeHelper.isChineseHabitRegion()&& head.equals(entireString))
					{
						// A fixed small score for a name whose part before the brackets equals the
						// query.
						return 0.301;
					}
					String[] headWords=getValue(head, language);

					//the other part of Name  which surrounded by parentheses;
					String c=scoredStr.substring(pos);
					// A query found only inside the brackets turns off the POI's boost.
					if(KnowledgeHelper.isChineseHabitRegion()&&head.indexOf(entireString)<0&&c.indexOf(entireString)>=0)
					{
						//not allow boost when the name in the parentheses
						poi.disableBoost(true);
					}
					String[] cWords=getValue(c, language);
					// Words at positions from headWordNum onward come from the bracketed part;
					// rank counts matches there as tail matches.
					headWordNum=headWords.length;
					words = new String[headWords.length+cWords.length];
					System.arraycopy (headWords, 0, words, 0, headWords.length);
					System.arraycopy (cWords, 0, words, headWords.length, cWords.length);
				}
			}

			double score;
			if(words == null)
			{
				words = getValue(scoredStr, language);
				headWordNum=words.length;
			}
			// The name's words for this language are ranked against every language's query
			// preprocessing, and the minimum is kept.
			for (int j = 0; j < lge.length; j++) {
				score = rank(words, j,headWordNum);
				bestScore = Math.min(score, bestScore);
			}
		}
		return bestScore;

	}

	/**
	 * Fills the per-language query fields, in the same order as the languages array, that rank and
	 * the matchers read by index.
	 */
	private void preprocess(String qstr, Language[]languages, com.fenvovel.onboard.commons.datatypes.MatchType type) {		
		strategyType=type;
		
		qWords = new ArrayList<String[]>(languages.length);
		packedQuery = new ArrayList<String>(languages.length);
		stemedPackedQueryLen = new ArrayList<Integer>(languages.length);
		isMeaningless = new ArrayList<boolean[]>(languages.length);
		
		int i = 0;
		for (Language curLang : languages) {
			// The query is trimmed and lower-cased before tokenising, and the packed form joins
			// the words with no separator.
			qWords.add(getValue(qstr.trim().toLowerCase(), curLang));

			boolean[] bMeaningless = new boolean[qWords.get(i).length];
			String spackedQuery = "";
			for (int j = 0; j < qWords.get(i).length; ++j) {
				spackedQuery += qWords.get(i)[j];
				bMeaningless[j] = IsMeaninglseeWord(qWords.get(i)[j], curLang);
			}
			isMeaningless.add(bMeaningless);
			packedQuery.add(spackedQuery);
			
			WordStemmer stemmer=WordStemmer.getInstance();
			String stemedPackedQuery=stemmer.stem(spackedQuery,curLang);
	
			// Only the stemmed length is kept; matchPack uses it as the candidate length limit.
			stemedPackedQueryLen.add(stemedPackedQuery.length());
			i++;
		}
	}


	/**
	 * Turns the per-word grades from one matcher into a penalty. Each query word adds scoreInput
	 * for its grade, gaps between matched name words are added, and the sum is multiplied by
	 * HeadRegionScore. For example, query "park cafe" against "park lane cafe" (non-Chinese)
	 * grades both words same, giving 0. The single gap gives 5 + 5 + (1 << 1) = 12, times 1, for
	 * 12.
	 */
	private double rank(String[] w, int idx, int headWordNum) {
		String[] qWord = qWords.get(idx);

		short[] queryType = new short[qWord.length];// each query
		// word's
		// match
		// extent
		short[] wType = new short[w.length]; // each word's match extent

		boolean[] bMeaningless = isMeaningless.get(idx);

		double ret = 0.0;
		// A multiplier that starts at 1; disorder in CN/TW adds 4, weak matches add 5, and a match
		// made wholly in brackets adds 1.
		int HeadRegionScore =1;
		if (com.fenvovel.onboard.commons.datatypes.MatchType.WORDGRAM.equals(strategyType)
				||com.fenvovel.onboard.commons.datatypes.MatchType.PARTIAL.equals(strategyType)
				|| ((Region.is(Region.CN)||
						Region.is(Region.TW) ) &&
						(com.fenvovel.onboard.commons.datatypes.MatchType.LANDMARK_WORDGRAM==strategyType
									||com.fenvovel.onboard.commons.datatypes.MatchType.AIRPORT_WORDGRAM==strategyType
									||com.fenvovel.onboard.commons.datatypes.MatchType.EXACT==strategyType
									||com.fenvovel.onboard.commons.datatypes.MatchType.LANDMARK==strategyType
									||com.fenvovel.onboard.commons.datatypes.MatchType.AIRPORT==strategyType ) ) )  {
			// Word matching is used for WORDGRAM, PARTIAL and, in CN or TW, the landmark, airport
			// and exact types. The flag is true when a match landed left of an earlier one.
			boolean disordered = matchWord(w, idx, wType, queryType);
			if(Region.is(Region.CN)||Region.is(Region.TW)) {
				if (disordered) {
					HeadRegionScore += 4;
				}	
			}
		}else if(com.fenvovel.onboard.commons.datatypes.MatchType.FUZZY.equals(strategyType)) {
			matchFuzzy(w, idx, wType, queryType);
		} else {
			matchPack(w, idx, wType, queryType);
		}

		int unmatchedCount = 0;
		for (int i = 0; i < qWord.length; ++i) {
			if (queryType[i] == MatchType.diff) {
				unmatchedCount++;
			}
		}
		// A query with no words also lands here, since 0 unmatched equals 0 words.
		if (unmatchedCount == qWord.length) { 
			return MAX_NAME_SCORE;
		}

		int meaninglessMatch_count = 0;
		for (int i = 0; i < qWord.length; ++i) {
			if ((queryType[i] != MatchType.diff) && (bMeaningless[i])) {
				meaninglessMatch_count++;
			}
		}
		//Only meaningless words matched
		if ( meaninglessMatch_count + unmatchedCount == qWord.length
	   		  || ((Region.is(Region.CN))&& (unmatchedCount != 0) ))		
		{
			//Penalizing unmatched query words (the latter only in cn region)
				HeadRegionScore += 5;
		}
		boolean speMeaningless = false;
		// Down-weighting filler words applies only to queries of one or two words.
		if(qWord.length > 2 )
		{
			speMeaningless = false;
		}
		else speMeaningless = true;
		for (int i = 0; i < qWord.length; ++i) {

			if (speMeaningless && bMeaningless[i]) {
				ret += (highFreqRatio * MatchType.scoreInput[queryType[i]]);
			} else {
				ret += MatchType.scoreInput[queryType[i]];
			}

		}
		// For long queries the sum is scaled by 2/n + (n-2)/n²: n = 4 gives 0.5 + 0.125 = 0.625,
		// so 200 becomes 125.
		if(qWord.length > 3 )
		{
			ret *= (2.0/qWord.length + (double)(qWord.length-2)/qWord.length/qWord.length);
		}
		boolean inOrder = true;
		if(wType.length>3)
			inOrder = false;
		double interruptScore = 0;
		// Gaps are charged only when every query word matched, except in CN where they are always
		// charged.
		if(unmatchedCount == 0 || Region.is(Region.CN)) {
			int interruptCount = 0;
			int wTypeMatchTail = 0;
			// An unmatched name word counts as an interruption, and a matched word at or after
			// headWordNum counts as a tail match.
			for(int i=0; i<wType.length; ++i) {
				if(wType[i] == MatchType.diff)  interruptCount++;
				else if(i>=headWordNum) wTypeMatchTail++;
			}
			if(interruptCount != 0) {
				double interruptPenaltyScore = 5.0;
				int firstm = -1;
				for(int i=0; i<wType.length; ++i) {
					if(wType[i] != MatchType.diff) {
						if(firstm == -1) {
							firstm = i;
						} else {
							if(firstm == i-1)
								firstm = i;
							else {
								// matched words are not consecutive
								interruptPenaltyScore += interruptPenaltySocre;
								break;
							}
						}
					}
				}

				// In CN, tail matches add to the interruption count. When all query words matched
				// inside the brackets, the multiplier rises by 1.
				if(Region.is(Region.CN) && wTypeMatchTail > 0 ) {
					interruptCount += wTypeMatchTail;
					if(wTypeMatchTail == qWord.length)	{
						HeadRegionScore += 1;
					}
				}
				// Base 5, plus interruptPenaltySocre if the matches are split, plus 2 per
				// interruption.
				interruptScore = interruptPenaltyScore + (interruptCount << 1);
			}
		}

		ret = (ret + interruptScore) *HeadRegionScore;
				
		return ret;
	}
	

	/**
	 * First pass: each query word takes the first free name word that equals it, or whose synonyms
	 * contain it, and both are graded same. Second pass: every remaining pair gets a similarity
	 * grade. Returns whether a match landed left of the previous one.
	 */
	private boolean matchWord(String[] w, int idx, short[] wType, short[] queryType)
	{
		int lastW = Integer.MIN_VALUE;
		int lastQ = Integer.MIN_VALUE;
        boolean disordered = false;

        String[] qWord = qWords.get(idx);
	
		for (int i=0; i< qWord.length; ++i)
		{
			if (queryType[i] == MatchType.same) {
				continue;
			}
			else {
				for (int j=0; j<w.length; ++j)
				{
					if (wType[j] == MatchType.same)	{
						continue; 
					}
					else {
						if(qWord[i].equals(w[j])) // whole words match
		 				{
							queryType[i] = MatchType.same;
							// When the previous query word also equals the name word just before
							// this match, its match is moved there so the pair sits side by side.
							// For query "park cafe" and name "park lane park cafe", "park" first
							// takes index 0, then moves to index 2 next to "cafe" at 3.
							if(lastQ == i-1 && j>0) // move the previous match next to this one
							{
								if( wType[j-1] !=MatchType.same && qWord[lastQ].equals(w[j-1])){
									wType[lastW] = MatchType.diff;
									lastW = j-1;
									wType[lastW] = MatchType.same;
								}
							}
							lastQ = i;
							
		 					// lastW is updated either way; only a step to the left marks the
		 					// result disordered.
		 					if(j < lastW) {
								disordered = true;
								lastW = j;
							}
							else lastW = j;
							wType[j] = MatchType.same;
							break;
						} else {
							// Synonyms come from the name word's side, so the query word must
							// appear among them.
							Collection<String> synonyms = getSynonyms(w[j]);
							
							if (synonyms != null && synonyms.contains(qWord[i]))
							{
								queryType[i] = MatchType.same;
								if(lastQ == i-1 && j>0) // move the previous match next to this one
								{
									if( wType[j-1] !=MatchType.same && qWord[lastQ].equals(w[j-1])){
										wType[lastW] = MatchType.diff;
										lastW = j-1; 
										wType[lastW] = MatchType.same;
									}
								}
								lastQ = i;
			 					if(j< lastW) {
									disordered = true;
									lastW = j;
								}
			 					else lastW = j;
								wType[j] = MatchType.same;
								break;
							}
						}
					}
				}
			}
		}
					
			//partly match
			for (int i=0; i< qWord.length; ++i)
			{
				if (queryType[i] == MatchType.same) {
					continue;
				}
				else {
					for (int j=0; j<w.length; ++j)
					{
						if (wType[j] == MatchType.same)	{
							continue; 
						}
						else {
							short similar = similarJudeg(qWord[i], w[j]);
							// A pair is upgraded only when the new grade is higher than what both
							// the query word and the name word already hold, so the best pair seen
							// wins.
							if ((wType[j] < similar)&&(queryType[i] < similar))
							{
							queryType[i] = similar;
								wType[j] =  similar;
							}
						}
					}				
				}			
			}
			return disordered;
	}
	
	/**
	 * Sets count slots from start, clipped to the array end; a count of zero or less changes
	 * nothing.
	 */
	private static void setType(int start, int count, short[] type, short toType) {
		int end = start + count;
		while(start < end && start < type.length) {
			type[start] = toType;
			start ++;
		}
	}
	
	/**
	 * Compares the whole packed query with every run of consecutive name words that starts with
	 * the query's first letter, including synonym variants. The best run scoring over
	 * lowSimilarity grades all query words and that run's words alike.
	 */
	private void matchFuzzy(String[] w, int idx, short[] wType, short[] queryType) {
		String query = packedQuery.get(idx);
		int choice = -1;
		double matchedScore = -1;
		
		// The packed query must be non-empty, since its first character picks the candidate start
		// words.
		generateEnums(w, query.charAt(0), -1, packedStrings);
		
		for(int i=0; i<packedStrings.size(); ++i) {
			
			String cs = packedStrings.get(i).getPackedString();
			double s = getSimilarity(query, cs);
			if(s > lowSimilarity ) {
				
				// While choice is -1, matchedScore is -1 and the first test succeeds, so
				// get(choice) is never reached with -1. Ties prefer the shorter candidate.
				if((matchedScore < s )||((matchedScore == s )&&(cs.length() < packedStrings.get(choice).getLen() )))
				{
					matchedScore = s;
					choice = i;
				}
			}
		}
		if(choice != -1) {
			
			PackedString ps = packedStrings.get(choice);
			int mt = MatchType.diff;
			if (matchedScore > 0.99) {
				mt = MatchType.same;
			}

			else if (matchedScore > highSimilarity) {
				mt = MatchType.similar_High;
			} else if (matchedScore > midSimilarity) {
				mt = MatchType.similar_Mid;
			} else if (matchedScore > lowSimilarity) {
				mt = MatchType.similar;
			}

			// Every query word gets the same grade, because the query was compared as one packed
			// string.
			setType(0, queryType.length, queryType, (short)mt);
			setType(ps.getStartId(), ps.getPackedCount(), wType, (short)mt); 
		}
	}
	/**
	 * Prefix matching on packed strings. A candidate equal to the packed query grades everything
	 * same. Otherwise the candidate with the longest common prefix is aligned word by word up to
	 * the last shared boundary. Words before that boundary are graded same, and the rest get one
	 * grade from judgeMatchType.
	 */
	private void matchPack(String[] w, int idx, short[] wType, short[] queryType ) {
		String[] qw = qWords.get(idx);
		String query = packedQuery.get(idx);
		
		// Candidates stop growing once their shortest packed form reaches this length.
		int queryLen = stemedPackedQueryLen.get(idx);
		
		int choice = -1;
		int matchLen = -1;
		generateEnums(w, query.charAt(0), queryLen, packedStrings);
		
		for(int i=0; i<packedStrings.size(); ++i) {
			PackedString ps = packedStrings.get(i);
			int l = getMatchLen(query, ps.getPackedString());

			// Ties on prefix length go to a candidate that is not longer and has fewer words.
			if(l == query.length() && l == ps.getLen()) {
				setType(0, queryType.length, queryType, (short)MatchType.same);
				setType(ps.getStartId(), ps.getPackedCount(), wType, (short)MatchType.same); 
				return;

			}			
			else if((matchLen < l)||((matchLen == l )&&(ps.getLen() <= packedStrings.get(choice).getLen() )&&(ps.count < packedStrings.get(choice).count )))
			{
				matchLen = l;
				choice = i;
			}
		}
		
		// No name word starts with the query's first letter (s and c treated alike), so everything
		// stays diff.
		if(choice == -1) {
			return;
		}

		//compare from choice words
		PackedString ps = packedStrings.get(choice);
		int pc = ps.getPackedCount();
		int start = ps.getStartId();
		
		int qcount = 0;
		int qLen = 0;
		int cLen = 0;
		int ccount = 0;
		int preLen = 0;
		
		// Walks both word lists by running length and records the last point where both lengths
		// were equal. For query "main st" and candidate "mainstreet" (start 0, count 2), that
		// point is preLen 4 with one word each, so "main" is graded same.
		int wi = 0,pi = start;
		for(; (wi < qw.length ) && (pi<(pc+start)); ) {
			if(qLen == cLen ) {
				preLen = cLen;
				qcount = wi;
				qLen += qw[wi++].length();

				ccount = pi- start;
				cLen += w[pi++].length();
			} else if(qLen > cLen) {
				cLen += w[pi++].length();
			} else {
				qLen += qw[wi++].length();
			}
		}
		setType(0, qcount, queryType, (short)MatchType.same);
		setType(start, ccount, wType, (short)MatchType.same); 
		// Grades the text after the shared boundary. "st" against "street" is not similar, since
		// the length gap 4/6 exceeds 0.3. As a prefix covering 2/6 = 0.33 it grades prefix_short,
		// which costs 50.
		short mt = judgeMatchType(query.substring(preLen), ps.getPackedString().substring(preLen));
		
		// A prefix grade spread over more than one remaining name word is lowered to
		// prefix_PackedMultiWords.
		if ((mt == MatchType.prefix_long || mt == MatchType.prefix_short) && pc - ccount > 1) {
			//if not match . ex zandbergen vs  (zand berg en) (zands berg en)
			mt = MatchType.prefix_PackedMultiWords;
		}

		setType(qcount, queryType.length - qcount, queryType, (short)mt);
		setType(start + ccount, pc - ccount, wType, (short)mt); 
	}
	
	/**
	 * Refills ps with packed candidates, each a concatenation of consecutive words from a start
	 * word whose first letter matches c. With smallThen of -1, every run length from every start
	 * is kept. Otherwise each start keeps only its final set once the shortest form reaches
	 * smallThen.
	 */
	private  void generateEnums(String[] arr, char c, int smallThen, ArrayList<PackedString> ps ) {
		ps.clear();
		
		// Empty words are never used as a start.
		for(int start = 0; start<arr.length; ++start) {
			// the first char
			if(arr[start].length() == 0 || !sameCharacter(c, arr[start].charAt(0))) {
				continue;
			}
			
			PackedStringPool psp = new PackedStringPool();
			psp.init(start, smallThen);
			int count = 0;
			while(count + start < arr.length) {
				
				psp.append(arr[start + count]);
				Collection<String> syns = getSynonyms(arr[start+count]);
				if(syns != null) {
					psp.append(syns);
				}
				
				// An empty alternative lets the connector drop out, so "ham and eggs" yields both
				// "hamandeggs" and "hameggs".
				if(arr[start + count].equals("and") || arr[start + count].equals("n")) {
					psp.append("");
				}
				
				psp.commit();
				
				count++;
				
				// Snapshots taken after each word are clones, so later commits don't change
				// candidates already collected.
				if(smallThen == -1) {
					ps.addAll(psp.getPackedStrings());
				} else if(psp.getMinLength() >= smallThen) {
					break;
				}
			}

			if(smallThen != -1) {
				ps.addAll(psp.getPackedStrings());
			}
		}
	}

	
	/**
	 * Looks up synonyms from the shared knowledge base and rethrows any checked failure unchecked.
	 * Callers check for a null result.
	 */
	private static Collection<String> getSynonyms(String word) {
		try {
			return (KnowledgeFactory.getInstance().getSynonyms().getSynonyms(word));
		}catch(Exception e){
			throw new RuntimeException(e);
		}

	}
	/**
	 * s and c count as the same first letter; the case falls through to the plain comparison when
	 * c2 is neither.
	 */
	private static boolean sameCharacter(char c1, char c2) {
		switch(c1) {
		case 's':
		case 'c':
			if(c2 == 's' || c2 == 'c')
				return true;
		default:
			break;
		}
		return c1 == c2;
	}
	
	/**
	 * Length of the common prefix, up to the shorter string's length.
	 */
	protected int getMatchLen(String s1, String s2)
	{
		int len = Math.min(s1.length(), s2.length());
		int i = 0;
		for (; i < len; i++) {
			if (s1.charAt(i) != s2.charAt(i)) {
				break;
			}
		}
		return i;
	}
	
	/**
	 * Similarity from 0 to 1. It is 0 for an empty s2, for different first letters, or for a
	 * length gap above 30%; a plural pair gives 1. Otherwise it is 2 × LCS / total length, so
	 * "theatre" and "theater" share 6 of 14 characters and give 0.857, which is similar_High.
	 */
	private double getSimilarity(String s1, String s2) {
		if(s2.length() == 0) {
			return 0;
		}
		
		if(StringUtils.isNotEmpty(s1) && StringUtils.isNotEmpty(s2) && !sameCharacter(s1.charAt(0), s2.charAt(0))) {
			return 0;
		}
		
		// A singular/plural pair skips the length and subsequence checks.
		double s = getSpecialSimilarity(s1, s2);
		if(s > 0.1 ){
			return s;
		}
		
		int len1 = s1.length();
		int len2 = s2.length();
		
		double ld = Math.abs(len1 - len2) / (double)Math.max(len1, len2);
		if(ld > 0.3)
			return 0;
		
		int match = getMaxMatch(s1, s2);
		double sim = 2.0 * match /(double)(len1+len2);
				
		return sim;
	}
	/**
	 * Returns 1 when one string is the other plus "s" (case ignored) and the longer has at least 4
	 * characters, as in "cafe" and "cafes".
	 */
	private double getSpecialSimilarity(String s1, String s2) {
		if(Math.max(s1.length(), s2.length()) < 4)
			return 0;
		
		if(s1.equalsIgnoreCase(s2+"s"))
			return 1;
		if(s2.equalsIgnoreCase(s1+"s"))
			return 1;
		return 0;
	}
	
	/**
	 * Maps similarity to a grade: below 0.67 is diff, above 0.999 is same, and the bands in
	 * between use the thresholds above.
	 */
	protected short similarJudeg(String needle, String s){
		double d = getSimilarity(needle, s);

		if(d < lowSimilarity) {
			return MatchType.diff;
		}else if(d > 0.999) {
			return MatchType.same;
		} else if(d > highSimilarity) {
			return MatchType.similar_High;
		}else if(d > midSimilarity) {
			return MatchType.similar_Mid;
		}

		return MatchType.similar;
	}
	// to match hargreaves hargre
	private short prefixJudge(String needle,String s) {
		// Needs the needle to be a full prefix of s; the share of s it covers sets the grade.
		// "hargre" against "hargreaves" covers 6/10 = 0.6, which is prefix_short.
		int mlen = getMatchLen(needle,s );
		if(mlen != needle.length()) {
			return MatchType.diff;
		}
		double d = (double)mlen/s.length();
		if(d > 0.999) {
			return MatchType.same;
		}
		if(d > 0.65 ) {
			return MatchType.prefix_long;
		}
		else if (d > 0.25 ) {
			return MatchType.prefix_short;
		}
		return MatchType.diff;
	}

	/**
	 * A same similarity wins; otherwise a prefix grade, if any, replaces the similarity grade.
	 */
	private short judgeMatchType(String s1, String s2) {
		short sim = similarJudeg(s1, s2);
		if(sim == MatchType.same) {
			return sim;
		}
		short mft = prefixJudge(s1, s2) ;
		if(mft == MatchType.diff) {
			return sim;
		} else {
			return mft;
		}
	}
	// length of the longest common subsequence
	protected int getMaxMatch(String str, String maxmatchstr) {
		int max = 0;
		int strlen = str.length();
		int maxmatchnlen = maxmatchstr.length();
		int dp[][] = new int[strlen + 1][maxmatchnlen + 1];
		
		for (int i = 1; i <= strlen; i++) {
			dp[i][0] = 0;
		}
		
		for (int j = 1; j <= maxmatchnlen; j++) {
			dp[0][j] = 0;
		}
		// Standard longest-common-subsequence table; max ends as the table's last cell, since that
		// cell holds the full LCS.
		for (int i = 1; i <= strlen; i++) {
			for (int j = 1; j <= maxmatchnlen; j++) {
				if (str.charAt(i - 1) == maxmatchstr.charAt(j - 1)) {
					dp[i][j] = dp[i - 1][j - 1] + 1;
					max = max > dp[i][j] ? max : dp[i][j];
				} else {
					if (dp[i - 1][j] >= dp[i][j - 1])
						dp[i][j] = dp[i - 1][j];
					else
						dp[i][j] = dp[i][j - 1];
				}
			}
		}
		return max;
	}

	/**
	 * Turns raw text into words: preprocesses for the language, folds accents to ASCII, converts
	 * number words, and drops empty or null tokens.
	 */
	protected String[] getValue(String query, Language curLang) {

		query = processer.preprocess(query, curLang);
		
		// Lucene's foldToASCII can write up to four characters per input character, so the buffer
		// is four times the input length.
		char[] folded = new char[query.length() * 4];
		int ret = ASCIIFoldingFilter.foldToASCII(query.toCharArray(), 0, folded, 0, query.length());
		query = new String(folded, 0, ret);
		
		Word2NumberTranslater translator = Word2NumberTranslater.getInstance(curLang);
		ArrayList<String> translated = translator.translate(query);

		// When no number translation applies, plain tokenising is used instead.
		if (translated == null)
			translated = translator.tokenize(query);
		
		// remove empty words and nulls
		translated.removeAll(Arrays.asList("", null));

		return translated.toArray(new String[translated.size()]);

	}


	/**
	 * The key depends on curLang.toString() matching the language suffixes written in
	 * MEANINGLESS_STR.
	 */
	protected boolean IsMeaninglseeWord(String word, Language curLang) {
		return meaninglessWordsSet.contains(word + "@" + curLang.toString());
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	public List<String> getDisplayLanguages() {
		return displayLanguages;
	}
	public void setDisplayLanguages(List<String> displayLanguages) {
		this.displayLanguages = displayLanguages;
	}
	
	/**
	 * Builds every concatenation of consecutive words from one start index, where each word
	 * position can offer several alternatives. minLength holds the shortest string extended by the
	 * latest commit.
	 */
	private static final class PackedStringPool {
		
		private List<PackedString> strings = new ArrayList<PackedString>();
		
		private List<String> preparedStrings = new ArrayList<String>();
		
		private int startIndex = 0;
		
		private int minLength = 128;
		
		private int lengthLimit = -1;
		
		public PackedStringPool() {
		}

		public void init(int startIndex, int lengthLimit) {
			this.startIndex = startIndex;
			this.lengthLimit = lengthLimit;
			strings.clear();
			preparedStrings.clear();
		}

		/**
		 * Returns clones so the pool can keep extending its own strings in place.
		 */
		public List<PackedString> getPackedStrings() {
			List<PackedString> copies = new ArrayList<PackedString>(strings.size());
			for (PackedString ps : strings) {
				copies.add(ps.clone());
			}
			return copies;
		}

		public int getMinLength() {
			return minLength;
		}

		public void append(Collection<String> words) {
			preparedStrings.addAll(words);
		}

		public void append(String word) {
			preparedStrings.add(word);
		}

		/**
		 * The first commit starts one string per alternative, a single alternative extends every
		 * string, and several alternatives fork them.
		 */
		public void commit() {
			if (strings.size() == 0) {
				commitFirst();
			} else if (preparedStrings.size() == 1) {
				commitOneWord();
			} else {
				commitMultiWords();
			}
			preparedStrings.clear();
		}

		/**
		 * Each alternative for the start word becomes its own one-word string.
		 */
		private void commitFirst() {
			int min = 128;
			for (String word : preparedStrings) {
				PackedString ps = new PackedString(word, startIndex);
				strings.add(ps);
				min = min < ps.len ? min : ps.len;
			}
			minLength = min;
		}

		private void commitOneWord() {
			int min = 128;
			String word = preparedStrings.get(0);
			for (PackedString ps : strings) {
				// Strings already at the length limit stop growing unless they end in a connector
				// word. Skipped strings don't lower minLength, and if all are skipped it stays
				// 128, which ends extension in generateEnums.
				if (!ps.isMustNotTail() && lengthLimit != -1 && ps.getLen() >= lengthLimit) {
					continue;
				}
				ps.append(word);
				min = min < ps.len ? min : ps.len;
			}
			minLength = min;
		}

		// every alternative word forks the existing strings, the first one extends them in place
		private void commitMultiWords() {
			int min = 128;
			// The size is taken before forking so new forks are not forked again by later
			// alternatives.
			int size = strings.size();
			for (int i = 1; i < preparedStrings.size(); i++) {
				String word = preparedStrings.get(i);
				for (int j = 0; j < size; j++) {
					PackedString ps = strings.get(j);
					if (ps.isMustNotTail() || lengthLimit == -1 || ps.getLen() < lengthLimit) {
						PackedString forked = ps.clone();
						forked.append(word);
						strings.add(forked);
						min = min < forked.len ? min : forked.len;
					}
				}
			}
			String word = preparedStrings.get(0);
			for (int i = 0; i < size; i++) {
				PackedString ps = strings.get(i);
				if (ps.isMustNotTail() || lengthLimit == -1 || ps.getLen() < lengthLimit) {
					ps.append(word);
					min = min < ps.len ? min : ps.len;
				}
			}
			minLength = min;
		}
	}

	/**
	 * One candidate: the joined text, the index of its first word, and how many words it covers.
	 */
	private static final class PackedString {

		private StringBuffer packed = new StringBuffer(32);

		private int start = -1;

		private int count = 0;

		private int len = 0;

		/**
		 * True when the last appended word was a connector, which lets the string grow past the
		 * length limit so it does not end on that word.
		 */
		private boolean bMustNotTail = false;

		private final String[] mustNotTailTerms = {"and", "n", "of"};

		/**
		 * Also used by clone, which copies text, start and count while the connector flag starts
		 * false.
		 */
		public PackedString(String s, int start, int count) {
			packed.delete(0, packed.length());
			packed.append(s);
			this.start = start;
			this.count = count;
			len = s.length();
		}

		public PackedString(String s, int start) {
			this(s, start, 1);
		}

		public void append(String s) {
			packed.append(s);
			count++;
			len += s.length();
			if (s != null) {
				boolean mustNotTail = false;
				for (String term : mustNotTailTerms) {
					if (term.equalsIgnoreCase(s)) {
						mustNotTail = true;
						break;
					}
				}
				bMustNotTail = mustNotTail;
			}
		}

		public String getPackedString() {
			return packed.toString();
		}

		public int getStartId() {
			return start;
		}

		public int getPackedCount() {
			return count;
		}

		/**
		 * Reads the buffer length rather than the len field.
		 */
		public int getLen() {
			return packed.length();
		}

		@Override
		public PackedString clone() {
			return new PackedString(packed.toString(), start, count);
		}

		public boolean isMustNotTail() {
			return bMustNotTail;
		}
	}

	/**
	 * Grades ordered from worst (0) to best (7); matchWord's upgrade check relies on this order.
	 * scoreInput is indexed by grade, so diff costs 120 and same costs 0.
	 */
	private static final class MatchType {
		public static final short diff = 0;
		public static final short prefix_PackedMultiWords = 1;
		public static final short prefix_short = 2;
		public static final short prefix_long = 3;
		public static final short similar = 4;
		public static final short similar_Mid = 5;
		public static final short similar_High = 6;
		public static final short same = 7;
		public static final int[] scoreInput = {120, 100, 50, 30, 100, 70, 40, 0};
	}
}
