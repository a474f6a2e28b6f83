/*
 * Scores how closely a suggestion's names match the user's input names, and returns the highest
 * score over every pair of input name and candidate name. rank splits each name into
 * space-separated tokens and pairs input tokens with candidate tokens greedily. The pairing uses a
 * weighted common-subsequence similarity that counts early characters double, graded into match
 * levels. calculateScore combines the levels with a reward for tokens matched in consecutive order
 * and a penalty for matches placed late in the candidate, scales the result by maxScore, and adds
 * maxScore again for an exactly equal token list. calculatePrefixScore then adds a bonus when the
 * normalised candidate starts with, or optionally contains, the input.
 */
package com.fenvovel.onboard.search.autosuggest.rank.ranker;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.DataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.NameDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * NameRanker.
 * <p/>
 * Deprecated {@link POINameRanker}
 *
 */
@Deprecated
public class NameRanker implements Ranker
{
    /**
     * Per-position weights used by getMaxMatch: a matched character whose later position (the
     * larger of its two indices) is 0 to 4 adds 2, and any match beyond that adds 1, so agreement
     * near the start of a word counts double.
     */
    private final List<Integer> characterWeight;    //字符权重

    /**
     * Ceiling of the token-match part of the score: calculateWithLenth maps onto 0..maxScore, and
     * bonusScore adds it once more on an exact token-list match.
     */
    private final double maxScore;

    /**
     * Multiplies the count from calculateOrderScore of adjacent suggestion tokens that match
     * consecutive input tokens.
     */
    private final double orderWeight;

    /**
     * Multiplies the position penalty from calculatePreScore, which grows as matched tokens sit
     * further into the suggestion.
     */
    private final double preWeight;

    private final double prefixBonus;

    private final double containsBonus;

    /**
     * Divisor, together with the suggestion token count, that turns the summed match levels into a
     * scaled per-token average in calculateWithLenth.
     */
    private final double lengthPenalty;

    /**
     * Token count in the denominator of calculateWithoutLenth; the clamp there is 7 per suggestion
     * token, so a suggestion with more tokens than this can score above maxScore.
     */
    private final double maxConsiderLength;

    /**
     * Selects calculateWithLenth when true and calculateWithoutLenth when false; it is unboxed in
     * calculateScore, so it must not be null.
     */
    private final Boolean lengthFlag;

    // 是否要对包含相同子串的词髓，计算加分。默认为false
    private boolean applyContainsBonus;

    /**
     * Similarity cut-offs for similarJudeg; similarity can exceed 1 because early characters weigh
     * 2, so identical words always clear every threshold.
     */
    protected final static double lowSimilarity = 0.67;
    protected final static double midSimilarity = 0.749;
    protected final static double highSimilarity = 0.849;

    public static final String SPACE = " ";

    public static final String EMPTY = "";

    /**
     * character "and".
     */
    public static final String CHARACTER_AND = "and";

    /**
     * symbol "&".
     */
    public static final String SYMBOL_AND = "&";

    /**
     * Copies every weight from rankingConfig once into final fields; the five weights of 2 make
     * character positions 0 to 4 count double.
     */
    public NameRanker(RankingConfig rankingConfig, Boolean lengthFlag)
    {
        maxScore = rankingConfig.getMaxScore();
        orderWeight = rankingConfig.getOrderWeight();
        preWeight = rankingConfig.getPreWeight();
        prefixBonus = rankingConfig.getPrefixBonus();
        containsBonus = rankingConfig.getContainsBonus();
        lengthPenalty = rankingConfig.getLengthPenalty();
        maxConsiderLength = rankingConfig.getMaxConsiderLength();
        characterWeight = new ArrayList<Integer>();
        characterWeight.add(2);
        characterWeight.add(2);
        characterWeight.add(2);
        characterWeight.add(2);
        characterWeight.add(2);
        this.lengthFlag = lengthFlag;

        // 默认为false，即不加包含加分
        applyContainsBonus = false;
    }

    /**
     * 使用另一个构造函数，可以指定是否要对包含相同子串的词髓，计算加分
     *
     * @param rankingConfig        ranking的配置
     * @param lengthFlag           {@link Boolean}
     * @param applyContainsBonus   是否要对包含相同子串的词髓，计算加分
     */
    public NameRanker(RankingConfig rankingConfig, Boolean lengthFlag,
                             boolean applyContainsBonus)
    {
        this(rankingConfig, lengthFlag);
        this.applyContainsBonus = applyContainsBonus;
    }

    /**
     * get the string list of sub string with specify delimiter.
     *
     * @param str        {@link String}
     * @param delimiters delimiter characters
     * @return {@link List}
     */
    private static List<String> getListOfTokens(String str,
                                                char... delimiters)
    {
        // A null or empty string yields an empty list rather than null, so callers can iterate the
        // result without a check.
        if (StringUtils.isEmpty(str))
        {
            return new ArrayList<String>(0);
        }

        List<String> tokens = new ArrayList<String>();
        // Each char in delimiters acts as a separator and runs of them are skipped, so "a  b"
        // gives ["a", "b"] with no empty tokens.
        StringTokenizer tokenizer = new StringTokenizer(str,
                                                        String.valueOf(delimiters));
        while (tokenizer.hasMoreTokens())
        {
            tokens.add(tokenizer.nextToken());
        }
        return tokens;
    }

    /**
     * filter special character.
     *
     * @param str {@link String}
     * @return {@link String}
     */
    public static String deleteSpecialChar(String str)
    {
        // Keeps only letters, digits, spaces, commas and '&'; for example "St. Mary's-Hall"
        // becomes "St MarysHall". Null passes through unchanged.
        if (str != null)
        {
            char[] sourceStrArray = str.toCharArray();
            char[] destStrArray = new char[sourceStrArray.length];
            int index = 0;
            for (int i = 0; i < sourceStrArray.length; i++)
            {
                if (Character.isDigit(sourceStrArray[i])
                        || Character.isLetter(sourceStrArray[i])
                        || sourceStrArray[i] == ' '
                        || sourceStrArray[i] == ','
                        || sourceStrArray[i] == '&')
                {
                    destStrArray[index++] = sourceStrArray[i];
                }
            }
            // Only the first index characters of the oversized buffer were filled, so only those
            // become the string.
            return new String(destStrArray, 0, index);
        }
        return str;
    }

    /**
     * The provider must be a NameDataProvider, or the cast fails, and it must have a non-null task
     * name. The result is the best score over all inputs and suggestions, and 0 when nothing
     * scores above 0.
     */
    @Override
    public double rank(final DataProvider dataProvider)
    {
        NameDataProvider nameDataProvider = (NameDataProvider) dataProvider;
        // These four task types skip name matching and always get the fixed score 50.0; the task
        // name is compared with the enum constant names.
        if (nameDataProvider.getTaskName().equals(TaskType.CHAIN_LOCAL.name())
                || nameDataProvider.getTaskName().equals(TaskType.CHAIN_LABEL_LOCAL.name())
                || nameDataProvider.getTaskName().equals(TaskType.CATEGORY_LOCAL.name())
                || nameDataProvider.getTaskName().equals(TaskType.CATEGORY_QUERY.name()))
        {
            return 50.0D;
        }

        List<String> inputs = nameDataProvider.getInputNames();
        double score = 0D;
        for (String input : inputs)
        {
            double partialScore = 0D;
            // Input tokens are cut from the raw input, so punctuation stays inside them, while
            // suggestion tokens are cleaned by deleteSpecialChar first.
            List<String> out1 = getListOfTokens(input, ' ');
            replaceAnd(out1);

            List<String> suggestionNames = nameDataProvider.getSuggestionNames();

            // 只在国内加上street、brand的name
            if (Region.is(Region.CN))
            {
                // In the CN region, street and brand names are appended to the list returned by
                // getSuggestionNames and scored like suggestion names.
                suggestionNames.addAll(nameDataProvider.getStreetNames());
                suggestionNames.addAll(nameDataProvider.getBrandNames());
            }

            if (out1 != null && suggestionNames != null)
            {
                for (int i = 0; i < suggestionNames.size(); i++)
                {
                    String suggestion = deleteSpecialChar(suggestionNames.get(i));
                    List<String> out2 = getListOfTokens(suggestion, ' ');
                    replaceAnd(out2);

                    // The token-level score comes first and the whole-string prefix or contains
                    // bonus is added to it; the best total over all suggestions becomes this
                    // input's partialScore.
                    double finalScore = calculateScore(out2, out1, lengthFlag);
                    finalScore = calculatePrefixScore(input, suggestion, finalScore);
                    if (finalScore > partialScore)
                    {
                        partialScore = finalScore;
                    }
                }
                if (partialScore > score)
                {
                    score = partialScore;
                }
            }
            else
            {
                // A null suggestion list ends the method with 0 at once, and the remaining inputs
                // are not scored.
                return partialScore;
            }
        }

        return score;
    }

    /**
     * Replaces, in place, only the tokens that are exactly "&"; a token such as "a&b" is left as
     * it is.
     */
    private void replaceAnd(List<String> out1)
    {
        for (int i = 0; i < out1.size(); i++)
        {
            if (SYMBOL_AND.equals(out1.get(i)))
            {
                out1.set(i, CHARACTER_AND);
            }
        }
    }

    /**
     * Compares whole strings after normalising both: ", " becomes a space, other commas and
     * hyphens are dropped, case is lowered and every '&' becomes "and" ("a&b" reads "aandb"). A
     * prefix match gains prefixBonus; otherwise containment gains containsBonus only if
     * applyContainsBonus is set. An input that normalises to empty starts every suggestion, so it
     * always gains prefixBonus.
     */
    private double calculatePrefixScore(String input, String suggestion,
                                        double finalScore)
    {
        if (input == null || suggestion == null)
        {
            return finalScore;
        }

        input = input.replaceAll(", ", SPACE).replaceAll(",", EMPTY).replaceAll("-", EMPTY)
                .trim().toLowerCase();
        suggestion = suggestion.replaceAll(", ", SPACE).replaceAll(",", EMPTY)
                .replaceAll("-", EMPTY).trim().toLowerCase();

        input = input.replace(SYMBOL_AND, CHARACTER_AND);
        suggestion = suggestion.replace(SYMBOL_AND, CHARACTER_AND);

        if (suggestion.startsWith(input))
        {
            finalScore += prefixBonus;
        }
        else if (suggestion.contains(input))
        {
            if (true == applyContainsBonus)
            {
                finalScore += containsBonus;
            }
        }

        return finalScore;
    }

    /**
     * calculate score result.
     *
     * @param out2       a list of string
     * @param out1       a list of string
     * @param lengthFlag {@link Boolean}
     * @return {@link Double}
     */
    private double calculateScore(List<String> out2, List<String> out1,
                                  Boolean lengthFlag)
    {
        // Element j of matchStrArray2 and matchOrder belongs to suggestion token j, and element i
        // of matchStrArray1 to input token i. Example: input "main st" against "main street" pairs
        // "main" at level 7 and "st" with "street" at level 7, giving levels [7,7] and matchOrder
        // [1,2].
        short[] matchStrArray1 = new short[out1.size()];
        short[] matchStrArray2 = new short[out2.size()];

        int[] matchOrder = new int[out2.size()];
        for (int i = 0; i < matchOrder.length; i++)
        {
            matchOrder[i] = 0;
        }

        matchWord(out2, out1, matchStrArray1, matchStrArray2, matchOrder);
        double finalScore = 0;
        if (lengthFlag)
        {
            finalScore = calculateWithLenth(matchStrArray2, matchStrArray1,
                                            matchOrder);
        }
        else
        {
            finalScore = calculateWithoutLenth(matchStrArray2, matchStrArray1,
                                               matchOrder);
        }
        // bonusScore compares tokens case-sensitively, although matchWord compared them
        // lowercased.
        return bonusScore(finalScore, out2, out1);
    }

    /**
     * calculate score result.
     *
     * @param matchStrArray2 the match result of source
     * @param matchStrArray1 the match result of destination
     * @param matchOrder     the distance between match string
     * @return double
     */
    private double calculateWithLenth(short[] matchStrArray2,
                                      short[] matchStrArray1, int[] matchOrder)
    {
        // The summed levels are divided by lengthPenalty times the token count, orderWeight times
        // the order count is added, preWeight times the position penalty is subtracted, and the
        // result is clamped to 0..7 and mapped to 0..maxScore. Example: levels [7,7],
        // lengthPenalty 1, both weights 1, order 1 and penalty 0.5 give 7 + 1 - 0.5 = 7.5, which
        // is clamped to 7, so the result is maxScore.
        double origScore = 0;

        for (short score : matchStrArray2)
        {
            origScore += score;
        }

        origScore = origScore / (lengthPenalty * matchStrArray2.length);

        double orderScore = calculateOrderScore(matchOrder);
        origScore += (orderWeight * orderScore);
        orderScore = calculatePreScore(matchStrArray1, matchOrder);
        origScore -= (preWeight * orderScore);
        if (origScore < 0)
        {
            origScore = 0;
        }

        if (origScore > 7)
        {
            origScore = 7;
        }

        return (maxScore * origScore) / 7;
    }

    /**
     * calculate score result.
     *
     * @param matchStrArray2 the match result of source
     * @param matchStrArray1 the match result of destination
     * @param matchOrder     the distance between match string
     * @return double
     */
    private double calculateWithoutLenth(short[] matchStrArray2,
                                         short[] matchStrArray1, int[] matchOrder)
    {
        double origScore = 0;

        for (short score : matchStrArray2)
        {
            origScore += score;
        }

        double orderScore = calculateOrderScore(matchOrder);
        // Here the levels are summed, not averaged, so the order term is scaled by the suggestion
        // token count and the penalty by the input token count to keep pace with the sum.
        origScore += (orderWeight * orderScore * matchStrArray2.length);
        orderScore = calculatePreScore(matchStrArray1, matchOrder);
        origScore -= (preWeight * orderScore * matchStrArray1.length);
        if (origScore < 0)
        {
            origScore = 0;
        }

        if (origScore > 7 * matchStrArray2.length)
        {
            origScore = 7 * matchStrArray2.length;
        }
        // Normalises by 7 per considered token: levels [7,7] with zero weights and
        // maxConsiderLength 4 give maxScore * 14 / 28, half of maxScore.
        return (maxScore * origScore) / (7 * maxConsiderLength);
    }

    /**
     * calculate the order score.
     *
     * @param matchOrder the match order of string
     * @return double
     */
    private double calculateOrderScore(int[] matchOrder)
    {
        // Counts positions j whose matched input token is directly followed by the next input
        // token at j+1; matchOrder [1,2,0,3] gives 1, since the unmatched 0 breaks the run to 3.
        double orderScore = 0;
        for (int i = 0; i < matchOrder.length - 1; i++)
        {
            int order = matchOrder[i];
            if (order > 0)
            {
                int nextOrder = matchOrder[i + 1];
                if (nextOrder - order == 1)
                {
                    orderScore++;
                }
            }
        }
        return orderScore;
    }

    /**
     * Sums the positions of matched suggestion tokens and divides by the input token count, so
     * matches late in the suggestion cost more; matchOrder [0,0,1] with one input token gives 2.
     */
    private double calculatePreScore(short[] matchStrArray1, int[] matchOrder)
    {
        double preScore = 0;
        for (int i = 0; i < matchOrder.length; i++)
        {
            int order = matchOrder[i];
            if (order > 0)
            {
                preScore += i;
            }
        }

        return preScore / matchStrArray1.length;
    }

    /**
     * the result of every word.
     *
     * @param out2           a list of string
     * @param out1           a list of string
     * @param matchStrArray1 the match result of source
     * @param matchStrArray2 the match result of destination
     * @param matchOrder     the distance between match string
     */
    private void matchWord(List<String> out2, List<String> out1,
                           short[] matchStrArray1, short[] matchStrArray2, int[] matchOrder)
    {
        // Pairs greedily in input order: a pair is kept only if its level beats the current level
        // of both tokens. A later input token therefore takes a suggestion token only with a
        // strictly better level. matchOrder[j] then holds that later token's 1-based index (0
        // means unmatched), while the earlier input token keeps its level in matchStrArray1.
        short tempScore;
        for (int i = 0; i < out1.size(); i++)
        {
            for (int j = 0; j < out2.size(); j++)
            {
                //转换为小写做匹配
                tempScore = similarJudeg(out1.get(i).toLowerCase(), out2.get(j).toLowerCase());
                if (matchStrArray2[j] < tempScore
                        && matchStrArray1[i] < tempScore)
                {
                    matchStrArray1[i] = tempScore;
                    matchStrArray2[j] = tempScore;
                    matchOrder[j] = i + 1;
                }
            }
        }
    }

    /**
     * For example, "st" against "street" has similarity exactly 1.0 and reaches level 7, the same
     * level as identical words.
     */
    protected short similarJudeg(String src, String dest)
    {
        double temp = getSimilarity(src, dest);

        //差异的字符太多
        if (temp < lowSimilarity)
        {
            return MatchType.diff;
        }

        if (temp > 0.999)
        {
            return MatchType.same;
        }

        if (temp > highSimilarity)
        {
            return MatchType.similar_High;
        }

        if (temp > midSimilarity)
        {
            return MatchType.similar_Mid;
        }

        return MatchType.similar;
    }

    /**
     * similarity between src string and dest string.
     *
     * @param src  source string
     * @param dest destination string
     * @return double
     */
    private double getSimilarity(String src, String dest)
    {
        // The weighted match total is divided by the mean length; with double weights the result
        // runs up to 2.0 for identical words of five characters or fewer. An empty dest returns 0,
        // and an empty src also yields 0 because nothing matches. For example, "st" against
        // "street" gives 4 / 4 = 1.0.
        if (dest.length() == 0)
        {
            return 0;
        }
        double length = (src.length() + dest.length()) / 2.0;

        int maxMatch = getMaxMatch(src, dest);

        return (maxMatch * 1.0) / length;
    }

    /**
     * the max length of src dest.
     *
     * @param src  source string
     * @param dest destination string
     * @return int
     */
    protected int getMaxMatch(String src, String dest)
    {
        int maxMatch = 0;
        int srcLen = src.length();
        int destLen = dest.length();
        // Weighted longest-common-subsequence table: temp[i][j] is the best weight for the first i
        // characters of src and the first j of dest. Row 0 and column 0 stay 0, as Java zero-fills
        // arrays, and time and memory grow with srcLen * destLen.
        int temp[][] = new int[srcLen + 1][destLen + 1];

        for (int i = 1; i <= srcLen; i++)
        {
            temp[i][0] = 0;
        }
        for (int j = 1; j <= destLen; j++)
        {
            temp[0][j] = 0;
        }
        for (int i = 1; i <= srcLen; i++)
        {
            for (int j = 1; j <= destLen; j++)
            {
                if (src.charAt(i - 1) == dest.charAt(j - 1))
                {
                    // Taking the larger index means a character matched late in either word adds
                    // only 1, even when it is early in the other word.
                    int index = Math.max(i - 1, j - 1);
                    int increment = 0;
                    if (index < characterWeight.size())
                    {
                        increment = characterWeight.get(index);
                        temp[i][j] = temp[i - 1][j - 1] + increment;
                    }
                    else
                    {
                        temp[i][j] = temp[i - 1][j - 1] + 1;
                    }
                    // 使用“增长的字符”能获取的最大分数来作为最大字符匹配数
                    maxMatch = maxMatch > temp[i][j] ? maxMatch : temp[i][j];
                }
                else
                {
                    // On a mismatch the cell carries the larger of the two neighbouring cells, as
                    // in a plain longest common subsequence.
                    if (temp[i - 1][j] >= temp[i][j - 1])
                    {
                        temp[i][j] = temp[i - 1][j];
                    }
                    else
                    {
                        temp[i][j] = temp[i][j - 1];
                    }
                }
            }
        }

        return maxMatch;
    }

    /**
     * Adds maxScore only when both token lists have the same size and equal tokens in the same
     * order, compared case-sensitively; "Main St" against "main st" gains nothing.
     */
    private double bonusScore(double finalScore, final List<String> out2,
                              final List<String> out1)
    {
        Boolean flag = true;
        int len = out2.size();
        if (len == out1.size())
        {
            for (int i = 0; i < len; i++)
            {
                if (!out2.get(i).equals(out1.get(i)))
                {
                    flag = false;
                }
            }
        }
        else
        {
            flag = false;
        }

        finalScore += flag ? maxScore : 0;
        return finalScore;
    }

    /**
     * for match type.
     *
     */
    private final static class MatchType
    {
        /**
         * Levels summed by calculateWithLenth and calculateWithoutLenth, with 7 as the ceiling
         * they clamp to and divide by; no level lies between 0 and 4, so any token pair that
         * passes lowSimilarity contributes at least 4.
         */
        public final static short diff = 0;
        public final static short similar = 4;
        public final static short similar_Mid = 5;
        public final static short similar_High = 6;
        public final static short same = 7;
    }
}
