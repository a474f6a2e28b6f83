/*
 * Scores how closely a suggestion's names match the user's input names, returning the best score
 * over the input/suggestion pairs. Chain and category tasks return fixed or simple additive
 * scores. Other tasks split both names into space-separated terms, map "&" to "and", align terms
 * with a position-weighted common-subsequence similarity, and turn per-term match levels, order
 * and positions into a score scaled by the configured maximum. A prefix or contains bonus from
 * calculatePrefixScore and an identical-terms bonus are then added. Scoring reads final
 * configuration fields plus applyContainsBonus, which the three-argument constructor sets once.
 */
package com.fenvovel.onboard.search.autosuggest.rank.ranker;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.DataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.NameDataProvider;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.commons.language.LanguageConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 *
 * This is the ranker for the name match in the suggestion.
 */

@Deprecated
public class NameRanker implements Ranker {

    /**
     * Match levels for a term pair; same (7) is also the per-term cap and the divisor when scores
     * are scaled to maxScore.
     */
    private static final class MatchType {
        public static final short diff = 0;
        public static final short similar = 4;
        public static final short similar_Mid = 5;
        public static final short similar_High = 6;
        public static final short same = 7;
    }

    /**
     * Extra weight for matching characters near the start of words, indexed by position in
     * getMaxMatch.
     */
    private final List<Integer> characterWeight;

    private final double maxScore;
    
    private final double orderWeight;

    private final double preWeight;

    private final double prefixBonus; // prefix bonus

    private final double containsBonus; // contains bonus

    private final double lengthPenalty; // length penalty

    private final double maxConsiderLength; // maxConsiderLength used to limit the influence of length

    private final Boolean lengthFlag; // whether the length is considered
    
    /**
     * Lets calculatePrefixScore add containsBonus outside the TW region; false unless the
     * three-argument constructor sets it.
     */
    private boolean applyContainsBonus;

    /**
     * Similarity cut-offs used by similarJudeg: below 0.67 is diff, above 0.849 similar_High,
     * above 0.749 similar_Mid, otherwise similar.
     */
    protected static final double lowSimilarity = 0.67;

    protected static final double midSimilarity = 0.749;

    protected static final double highSimilarity = 0.849;

    public static final String SPACE = " ";

    public static final String EMPTY = "";

    public static final String CHARACTER_AND = "and";

    public static final String SYMBOL_AND = "&";

    public NameRanker(RankingConfig rankerConfig, Boolean useLength) {
        this.maxScore = rankerConfig.getMaxScore();
        this.orderWeight = rankerConfig.getOrderWeight();
        this.preWeight = rankerConfig.getPreWeight();
        this.prefixBonus = rankerConfig.getPrefixBonus();
        this.containsBonus = rankerConfig.getContainsBonus();
        this.lengthPenalty = rankerConfig.getLengthPenalty();
        this.maxConsiderLength = rankerConfig.getMaxConsiderLength();

        characterWeight = new ArrayList<>();
        // weight of a matching character among the first five positions
        characterWeight.add(2);
        characterWeight.add(2);
        characterWeight.add(2);
        characterWeight.add(2);
        characterWeight.add(2);
        this.lengthFlag = useLength;
        this.applyContainsBonus=false;
    }
    
    public NameRanker(RankingConfig rankerConfig, Boolean useLength, boolean applyContainsBonus){
    	this(rankerConfig, useLength);
    	this.applyContainsBonus = applyContainsBonus;
    }

    /**
     * Splits on any of the given delimiter characters; runs of delimiters yield no empty tokens,
     * so "a  b" gives [a, b], and null or empty input gives a new empty list.
     */
    private static List<String> getListOfTokens(String input, char... delimiterChar) {
        if (StringUtils.isEmpty(input)) {
            return new ArrayList<>(0);
        }
        List<String> listOfToken = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(input, String.valueOf(delimiterChar));
        while (st.hasMoreTokens()) {
            listOfToken.add(st.nextToken());
        }
        return listOfToken;
    }
    
    /**
     * Keeps letters, digits, spaces, commas and ampersands, so "Café-Bar #1" becomes "CaféBar 1";
     * null passes through unchanged.
     */
    public static String deleteSpecialChar(String str) {
		if (str != null) {
			char[] cs = str.toCharArray();
			char[] result = new char[cs.length];
			int i = 0;
			for (char c : cs) {
				if ((Character.isDigit(c) || Character.isLetter(c) || c == ' ' || c == ',' || c == '&'))
					result[i++] = c;
			}
			return new String(result, 0, i);
		}
		return str;
	}

    @Override
    public double rank(DataProvider dataProvider) {
        NameDataProvider nameDataProvider = (NameDataProvider) dataProvider;
        // Category tasks under two configured program names (one of them only in the TW region)
        // return 50 without looking at names.
        if ((nameDataProvider.getTaskName().equals(TaskType.CATEGORY_LOCAL.name())||
                nameDataProvider.getTaskName().equals(TaskType.CATEGORY_QUERY.name()))
                &&	(ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("yangzi")
                     ||(ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford") && Region.is(Region.TW)) 
                    )
           )
            return 50.0D + 0; // for yangzi category search, then max local score
        // Chain tasks score 50, plus, when languages include "SZM", 200/delta for each pair whose
        // suggestion is delta characters longer, 200 for equal length and nothing when shorter;
        // input length 3 against suggestion length 5 adds 100. Also under SZM, a program-name and
        // substring check adds 20 more per pair.
        if (nameDataProvider.getTaskName().equals(TaskType.CHAIN_LOCAL.name()) ||
        		nameDataProvider.getTaskName().equals(TaskType.CHAIN_LABEL_LOCAL.name())) {
        	
        	boolean szm=false;
			if(nameDataProvider.getLanguages()!=null && nameDataProvider.getLanguages().contains("SZM")){
				szm=true;
			}
            double score=0D;
            if(szm){
                List<String> inputNames = nameDataProvider.getInputNames();
                List<String> suggestionNames = nameDataProvider.getSuggestionNames();
                for (String inputName : inputNames) {
                    for (String suggestionName : suggestionNames) {
                        int delta = suggestionName.length()-inputName.length();
                        if(delta>0){
                            score+= 200.0/delta;
                        }else if(delta==0){
                            score+=200D;
                        }
                        if (ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford")&& ( suggestionName.contains("\u798F\u7279") || StringUtils.containsIgnoreCase(suggestionName, "ford"))) {
                            score += 20;
                        }
                    }
                }
            }
            return 50.0D+score;
        }
        
        
        // Remaining category tasks score 50 plus, in TW or CN, 100 times
        // StringFuncs.similarityInPercentage summed over every input/suggestion pair.
        if (nameDataProvider.getTaskName().equals(TaskType.CATEGORY_LOCAL.name())||
            nameDataProvider.getTaskName().equals(TaskType.CATEGORY_QUERY.name())) {
        	double score = 0D;
        	if(Region.is(Region.TW)||Region.is(Region.CN)){
        		List<String> inputNames = nameDataProvider.getInputNames();
                List<String> suggestionNames = nameDataProvider.getSuggestionNames();
                for (String inputName : inputNames) {
                    for (String suggestionName : suggestionNames) {
                    	score += 100D*StringFuncs.similarityInPercentage(inputName, suggestionName);
                    }
                }
        	}
            return 50.0D+score; // for category search, then max local score + string similarity score
        }
            
        // General case: for each input name keep the best suggestion score, then return the
        // highest of those, so the result never falls below 0.
        List<String> inputNames = nameDataProvider.getInputNames();
        double scoreTotal = 0;
        for (String inputName : inputNames) {
            double maxScore = 0.0;
            List<String> inputTermNames = getListOfTokens(inputName, ' ');//use " " to split
            replaceAnd(inputTermNames);
            List<String> suggestionNames = nameDataProvider.getSuggestionNames();
            
            if(Region.is(Region.CN)||Region.is(Region.TW)){
				suggestionNames.addAll(nameDataProvider.getStreetNames());
				suggestionNames.addAll(nameDataProvider.getBrandNames());
			}
            
            // A null suggestion list ends ranking at once with 0, the value maxScore holds here.
            if (inputTermNames == null || suggestionNames == null) {
                return maxScore;
            }
            for (int i = 0; i < suggestionNames.size(); i++) {
                String suggestionName = suggestionNames.get(i);
                suggestionName = deleteSpecialChar(suggestionName);
                // With TW and CHT, whitespace is removed before conversion, so the suggestion
                // becomes a single term when tokenized.
                if(Region.is(Region.TW)&&nameDataProvider.getLanguages().contains("CHT")){
                	suggestionName=LanguageConverter.convertToTraditionalChinese(suggestionName.replaceAll("\\s",""));
                }

                List<String> suggestionTermNames = getListOfTokens(suggestionName, ' ');
                replaceAnd(suggestionTermNames);
                double wordTotalScore = calculateScore(suggestionTermNames, inputTermNames, this.lengthFlag);
                double score = calculatePrefixScore(inputName, suggestionName, wordTotalScore);
                //-0.2 for each character
                if(Region.is(Region.TW)&& nameDataProvider.getLanguages().contains("CHT")){
                    // A 10-character suggestion loses 2.0, which lets shorter names win close
                    // contests.
                    score -= suggestionName.length()*0.2D; 
                }
                if (score > maxScore) {
                    maxScore = score;
                }
            }

            if (maxScore > scoreTotal) {
                scoreTotal = maxScore;
            }
        }
        return  scoreTotal;
    }

    /**
     * Replaces every "&" term with "and".
     */
    private void replaceAnd(List<String> inputTermNames) {
        for (int i = 0; i < inputTermNames.size(); i++) {
            if (NameRanker.SYMBOL_AND.equals(inputTermNames.get(i))) {
                inputTermNames.set(i, NameRanker.CHARACTER_AND);
            }
        }
    }

    /**
     * Normalises both names (", " to space, other commas and hyphens dropped, trimmed, lowercased,
     * spaces removed in TW) and maps "&" to "and", then adds prefixBonus when the suggestion
     * starts with the input, or containsBonus when it only contains it and applyContainsBonus or
     * the TW region allows. Example: input "Joe & Co" and suggestion "Joe and Co, Market" become
     * "joe and co" and "joe and co market", earning prefixBonus.
     */
    private double calculatePrefixScore(String inputName, String suggestionName, double wordTotalScore) {
        if (inputName == null || suggestionName == null) {
            return wordTotalScore;
        } else {

            inputName = inputName.replaceAll(", ", " ");
            inputName = inputName.replaceAll(",", "");
            inputName = inputName.replaceAll("-", "");
            inputName = inputName.trim().toLowerCase(Locale.ROOT);
            
            suggestionName = suggestionName.replaceAll(", ", " ");
            suggestionName = suggestionName.replaceAll(",", "");
            suggestionName = suggestionName.replaceAll("-", "");
            suggestionName = suggestionName.trim().toLowerCase(Locale.ROOT);


            if(Region.is(Region.TW)){
            	suggestionName = suggestionName.replaceAll(" ", "");
    			inputName = inputName.replaceAll(" ", "");
            }
            
            String suggestionNameReplaceAnd = suggestionName.replace(NameRanker.SYMBOL_AND,
                    NameRanker.CHARACTER_AND);
            String inputNameReplaceAnd = inputName.replace(NameRanker.SYMBOL_AND,
                    NameRanker.CHARACTER_AND);

            if (suggestionNameReplaceAnd.startsWith(inputNameReplaceAnd)) {
                return wordTotalScore + this.prefixBonus;
            } else if (suggestionNameReplaceAnd.contains(inputNameReplaceAnd) &&
            		(this.applyContainsBonus||Region.is(Region.TW))) {
                return wordTotalScore + this.containsBonus;
            } else {
                return wordTotalScore;
            }
        }
    }

    /**
     * Aligns terms with matchWord, scores the alignment with or without length normalisation as
     * lengthFlag chooses, then adds the identical-terms bonus.
     */
    private double calculateScore(List<String> suggestionTerms, List<String> inputTerms, Boolean lengthFlag) {

        short[] wordInputMatchType = new short[inputTerms.size()];
        short[] wordSuggestionMatchType = new short[suggestionTerms.size()];
        int[] orderIndex = new int[suggestionTerms.size()];
        for(int i=orderIndex.length-1;i>-1;i--){
        	orderIndex[i]=0;
        }
        matchWord(suggestionTerms, inputTerms, wordSuggestionMatchType, wordInputMatchType, orderIndex);
        double score = 0D;
        if (lengthFlag) {
            score = calculateWithLenth(wordSuggestionMatchType, wordInputMatchType, orderIndex);
        } else {
            score = calculateWithoutLenth(wordSuggestionMatchType, wordInputMatchType, orderIndex);
        }

        score = bonusScore(score, inputTerms, suggestionTerms);
        return score;

    }

    /**
     * Averages suggestion match levels divided by lengthPenalty, adds orderWeight per ordered
     * adjacent pair, subtracts preWeight times the position penalty, clamps to 0..7 and scales so
     * 7 maps to maxScore. Example with lengthPenalty 1, orderWeight 0.5, preWeight 1: two
     * suggestion terms both same give 7, plus 0.5 order, minus 0.5 position (positions 0 and 1
     * over two inputs), which is 7 and so exactly maxScore.
     */
    private double calculateWithLenth(short[] wordSuggestionMatchType, short[] wordInputMatchType, int[] orderIndex) {
        double score = 0D;
        for (short s : wordSuggestionMatchType) {
            score += s;
        }
        score = score / (lengthPenalty * wordSuggestionMatchType.length);
        double orderScore = calculateOrderScore(orderIndex);
        score = score + orderScore * orderWeight;
        double preScore = calculatePreScore(wordInputMatchType, orderIndex);
        score = score - preScore * preWeight;

        if (score < 0) {
            score = 0;
        }

        if (score > MatchType.same) {
            score = MatchType.same;
        }

        score = score*maxScore/MatchType.same;
        
        return score;
    }

    /**
     * Uses the sum of levels rather than the average, scales the order and position terms by term
     * counts, caps at 7 per suggestion term and divides by maxConsiderLength*7, so more matched
     * terms raise the score. Example with orderWeight and preWeight 0: three same terms give 21,
     * and with maxConsiderLength 5 the result is 21/35 = 0.6 of maxScore.
     */
    private double calculateWithoutLenth(short[] wordSuggestionMatchType, short[] wordInputMatchType,
            int[] orderIndex) {
        double score = 0D;
        for (short s : wordSuggestionMatchType) {
            score += s;
        }
        double orderScore = calculateOrderScore(orderIndex);
        score = score + orderScore * orderWeight * wordSuggestionMatchType.length;
        double preScore = calculatePreScore(wordInputMatchType, orderIndex);
        score = score - preScore * preWeight * wordInputMatchType.length;

        if (score < 0) {
            score = 0;
        }

        if (score > wordSuggestionMatchType.length * MatchType.same) {
            score = wordSuggestionMatchType.length * MatchType.same;
        }

        score = score * maxScore / (maxConsiderLength * MatchType.same);
        return score;
    }

    /**
     * Counts adjacent suggestion terms where a matched term is followed by the term matched to the
     * next input term; orderIndex [1, 2, 0] gives 1 and [2, 1] gives 0.
     */
    private double calculateOrderScore(int[] orderIndex) {
        double score = 0D;
        for(int i=0;i<orderIndex.length-1;i++){
            if (orderIndex[i] > 0) {
                if (orderIndex[i + 1] - orderIndex[i] == 1) {
                    score += 1.0D;
                }
            }
        }
        return score;
    }

    /**
     * Sums the 0-based suggestion positions of matched terms and divides by the input term count,
     * penalising matches late in the suggestion; one input term matched at suggestion position 2
     * gives 2.
     */
    private double calculatePreScore(short[] wordInputMatchType, int[] orderIndex) {
        double score = 0D;
        for(int i=0;i<orderIndex.length; i++){
            if (orderIndex[i] > 0) {
                    score += i;
            }
        }
        score = score/wordInputMatchType.length;
        return score;
    }

    /**
     * orderIndex[j] receives the 1-based position of the input term best matched by suggestion term j.
     */
    private void matchWord(List<String> suggestionTerms, List<String> inputTerms, short[] wordSuggestionMatchType,
            short[] wordInputMatchType, int[] orderIndex) {

        // Greedy pass in input order: a pair is recorded only if its level beats both the
        // suggestion term's and the input term's current best, so earlier input terms keep ties,
        // while a later input with a strictly higher level can take over a suggestion term.
        for (int i = 0; i < inputTerms.size(); i++) {
            for (int j = 0; j < suggestionTerms.size(); j++) {
                short matchType = similarJudeg(inputTerms.get(i).toLowerCase(Locale.ROOT),
                        suggestionTerms.get(j).toLowerCase(Locale.ROOT));
                if (wordSuggestionMatchType[j] < matchType) {
                    if (wordInputMatchType[i] < matchType) {
                        wordInputMatchType[i] = matchType;
                        wordSuggestionMatchType[j] = matchType;
                        orderIndex[j] = i+1;
                    }
                }
            }
        }
    }

    protected short similarJudeg(String str1, String str2) {
        double similarity = getSimilarity(str1, str2);
        if (similarity < lowSimilarity) {
            return MatchType.diff;
        } else if (similarity > 0.999) {
            return MatchType.same;
        } else if (similarity > highSimilarity) {
            return MatchType.similar_High;
        } else if (similarity > midSimilarity) {
            return MatchType.similar_Mid;
        } else {
            return MatchType.similar;
        }
    }

    /**
     * Divides the weighted match by the average length; because early characters weigh 2, results
     * can exceed 1, so "cafe" against "cafes" gives 8/4.5 ≈ 1.78 and counts as same. An empty
     * second string gives 0.
     */
    private double getSimilarity(String str1, String str2) {
        if (str2.length() == 0) {
            return 0.0D;
        }
        double maxMatch = getMaxMatch(str1, str2);
        return maxMatch * 1.0D / ((str1.length() + str2.length()) / 2.0);
    }

    /**
     * Weighted longest-common-subsequence table: a character match at max(i-1, j-1) below
     * characterWeight.size() adds that weight (2), later ones add 1, and mismatches carry the
     * larger neighbour forward; maxMatch tracks the largest value reached on a match cell.
     */
    protected int getMaxMatch(String str1, String str2) {
        int maxMatch = 0;
        int len1 = str1.length();
        int len2 = str2.length();
        int[][] lcsLen = new int[len1 + 1][len2 + 1];

        for (int i = 1; i <= len1; ++i)
            lcsLen[i][0] = 0;

        for (int j = 1; j <= len2; ++j)
            lcsLen[0][j] = 0;

        for (int i = 1; i <= len1; ++i) {
            for (int j = 1; j <= len2; ++j) {
                if (str1.charAt(i - 1) == str2.charAt(j - 1)) {
                    int m = Math.max(i - 1, j - 1);
                    if (m < characterWeight.size()) {
                        lcsLen[i][j] = lcsLen[i - 1][j - 1] + (characterWeight.get(m).intValue());
                    } else {
                        lcsLen[i][j] = lcsLen[i - 1][j - 1] + 1;
                    }
                    maxMatch = maxMatch > lcsLen[i][j] ? maxMatch : lcsLen[i][j];
                } else {
                    if (lcsLen[i - 1][j] >= lcsLen[i][j - 1]) {
                        lcsLen[i][j] = lcsLen[i - 1][j];
                    } else {
                        lcsLen[i][j] = lcsLen[i][j - 1];
                    }
                }
            }
        }

        return maxMatch;
    }

    /**
     * Adds maxScore when both term lists have the same size and equal terms in order, compared
     * case-sensitively after "&" replacement, so "Joe and Co" matches itself but not "joe and co".
     */
    private double bonusScore(double score, List<String> inputTerms, List<String> suggestionTerms) {
        Boolean isAllsame = true;
        int size = inputTerms.size();
        if (size == suggestionTerms.size()) {
            for (int i = 0; i < size; i++) {
                if (!inputTerms.get(i).equals(suggestionTerms.get(i))) {
                    isAllsame = false;
                }
            }
        } else {
            isAllsame = false;
        }
        if (isAllsame) {
            score += maxScore;
        }
        return score;
    }

}
