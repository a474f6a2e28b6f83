/*
 * Scores how well a suggestion's names match the user's input names for autosuggest ranking. rank
 * expands the inputs with rewriteQuery, cleans and tokenizes each one, gathers candidate names
 * from the data provider and the suggestion's place, and scores every query and candidate pair.
 * Each pair runs calculateScore first: matchWord, similarJudeg and getMaxMatch set word match
 * levels, a length-aware or plain formula turns them into a score, and an exact-match bonus may be
 * added. calculatePrefixScore then adds its bonus, and the highest pair score is returned.
 * Configuration is read once in the constructor, and only applyContainsBonus can change after
 * construction.
 */
package com.fenvovel.onboard.search.autosuggest.rank.ranker;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.DataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.NameDataProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;

public class POINameRanker
  implements Ranker
{
  /**
   * Match levels, from no match to identical, that similarJudeg returns as bare numbers; matchWord
   * stores them in the per-token arrays, so a higher value always means a closer word.
   */
  private static final class MatchType
  {
    public static final short diff = 0;
    public static final short similar = 4;
    public static final short similar_Mid = 5;
    public static final short similar_MediumHigh = 6;
    public static final short similar_High = 7;
    public static final short similar_VeryHigh = 8;
    public static final short same = 9;
  }
  
  /**
   * Per-position character weights for getMaxMatch: a matched character whose later index in
   * either word is below the list size (five here, each worth 2) counts double, and later ones
   * count 1.
   */
  private final List<Integer> characterWeight;
  private final double maxScore;
  private final double orderWeight;
  private final double preWeight;
  private final double prefixBonus;
  private final double containsBonus;
  /**
   * Bonus for a candidate containing every query word; calculatePrefixScore uses the same value 20
   * as a literal.
   */
  private final double subsetBonus = 20.0D;
  private final double lengthPenalty;
  private final double maxConsiderLength;
  private final Boolean lengthFlag;
  /**
   * Set only by the three-argument constructor; when true, a query found inside the candidate but
   * not at its start earns containsBonus.
   */
  private boolean applyContainsBonus;
  /**
   * These match the literals in similarJudeg: below 0.67 is no match, and above 0.749 and 0.849
   * step up to the mid and medium-high levels.
   */
  protected static final double lowSimilarity = 0.67D;
  protected static final double midSimilarity = 0.749D;
  protected static final double highSimilarity = 0.849D;
  public static final String SPACE = " ";
  public static final String EMPTY = "";
  public static final String CHARACTER_AND = "and";
  public static final String SYMBOL_AND = "&";
  
  /**
   * Copies the scoring parameters from the config; lengthFlag must not be null, since
   * calculateScore unboxes it to pick calculateWithLenth (true) or calculateWithoutLenth (false).
   */
  public POINameRanker(RankingConfig rankingConfig, Boolean lengthFlag)
  {
    this.maxScore = rankingConfig.getMaxScore();
    this.orderWeight = rankingConfig.getOrderWeight();
    this.preWeight = rankingConfig.getPreWeight();
    this.prefixBonus = rankingConfig.getPrefixBonus();
    this.containsBonus = rankingConfig.getContainsBonus();
    this.lengthPenalty = rankingConfig.getLengthPenalty();
    this.maxConsiderLength = rankingConfig.getMaxConsiderLength();
    
    this.characterWeight = new ArrayList();
    this.characterWeight.add(Integer.valueOf(2));
    this.characterWeight.add(Integer.valueOf(2));
    this.characterWeight.add(Integer.valueOf(2));
    this.characterWeight.add(Integer.valueOf(2));
    this.characterWeight.add(Integer.valueOf(2));
    
    this.lengthFlag = lengthFlag;
    this.applyContainsBonus = false;
  }
  
  public POINameRanker(RankingConfig rankingConfig, Boolean lengthFlag, boolean applyContainsBonus)
  {
    this(rankingConfig, lengthFlag);
    this.applyContainsBonus = applyContainsBonus;
  }
  
  /**
   * StringTokenizer skips runs of delimiters, so "a  b" gives two tokens; each piece is trimmed,
   * the list is mutable for replaceAnd, and null or empty input gives an empty list.
   */
  private static List<String> getListOfTokens(String value, char... delimiters)
  {
    if (StringUtils.isEmpty(value)) {
      return new ArrayList(0);
    }
    List<String> result = new ArrayList();
    StringTokenizer st = new StringTokenizer(value, String.valueOf(delimiters));
    while (st.hasMoreTokens()) {
      result.add(StringUtils.trim(st.nextToken()));
    }
    return result;
  }
  
  /**
   * Keeps letters, digits, spaces and '&', turns ',', '-' and '/' into spaces so "Main-St/5"
   * splits as Main, St and 5, and drops every other character; null is returned unchanged.
   */
  public static String deleteSpecialChar(String source)
  {
    if (source != null)
    {
      char[] sourceChar = source.toCharArray();
      char[] src = new char[sourceChar.length];
      int index = 0;
      char[] chars;
      int j = (chars = sourceChar).length;
      for (int i = 0; i < j; i++)
      {
        char c = chars[i];
        if ((Character.isDigit(c)) || (Character.isLetter(c)) || (c == ' ') || (c == '&')) {
          src[(index++)] = c;
        }
        if ((c == ',') || (c == '-') || (c == '/')) {
          src[(index++)] = ' ';
        }
      }
      return new String(src);
    }
    return source;
  }
  
  /**
   * The result starts at 0 and only rises, so a suggestion with nothing matching scores 0.
   */
  public double rank(DataProvider dataProvider)
  {
    double maxScore = 0.0D;
    NameDataProvider nameDataProvider = (NameDataProvider)dataProvider;
    // Chain and category tasks skip name matching, and all of them get the fixed score 50.
    if ((nameDataProvider.getTaskName().equals(TaskType.CHAIN_LOCAL.name())) || 
      (nameDataProvider.getTaskName().equals(TaskType.CHAIN_LABEL_LOCAL.name())) || 
      (nameDataProvider.getTaskName().equals(TaskType.CATEGORY_LOCAL.name())) || 
      (nameDataProvider.getTaskName().equals(TaskType.CATEGORY_QUERY.name()))) {
      return 50.0D;
    }
    // Each input name, plus any swapped number and word forms from rewriteQuery, is scored
    // independently, and only the best one survives.
    List<String> queries = rewriteQuery(nameDataProvider.getInputNames());
    for (String query : queries)
    {
      double tempScore = 0.0D;
      
      // '&' tokens become "and" so the query matches candidates spelled either way.
      List<String> queryTokens = getListOfTokens(deleteSpecialChar(query), new char[] { ' ' });
      replaceAnd(queryTokens);
      List<String> candTokens = nameDataProvider.getSuggestionNames();
      // In the CN region, street and brand names also count as candidate names.
      if (Region.is(Region.CN))
      {
        candTokens.addAll(nameDataProvider.getStreetNames());
        candTokens.addAll(nameDataProvider.getBrandNames());
      }
      if ((queryTokens == null) || (candTokens == null)) {
        return tempScore;
      }
      // The set drops duplicate names before scoring. The place's official names, other names,
      // airport code and, outside CN, TW and KR, names rebuilt from matched tag patterns join it.
      Set<String> setCandTokens = new HashSet(candTokens);
      if ((nameDataProvider.getSuggestion() != null) && (nameDataProvider.getSuggestion().getPlace() != null) && 
        (nameDataProvider.getSuggestion().getPlace().getPoiNameForRank() != null))
      {
        Map<String, List<String>> officialNames = 
          nameDataProvider.getSuggestion().getPlace().getPoiNameForRank().getOfficialNames();
        if ((officialNames != null) && (!officialNames.isEmpty())) {
          for (List<String> officialName : officialNames.values()) {
            setCandTokens.addAll(officialName);
          }
        }
        Map<String, List<String>> keyWords = nameDataProvider.getSuggestion().getPlace().getPoiNameForRank()
          .getOtherNames();
        if ((keyWords != null) && (!keyWords.isEmpty())) {
          for (List<String> keyWord : keyWords.values()) {
            setCandTokens.addAll(keyWord);
          }
        }
        if (StringUtils.isNotEmpty(nameDataProvider.getSuggestion().getPlace().getAirportCode())) {
          setCandTokens.add(nameDataProvider.getSuggestion().getPlace().getAirportCode());
        }
        if ((!Region.is(Region.CN)) && (!Region.is(Region.TW)) && (!Region.is(Region.KR)))
        {
          List<String> matchedNames = generateNameFromActualMatched(nameDataProvider.getSuggestion());
          if (CollectionUtils.isNotEmpty(matchedNames)) {
            setCandTokens.addAll(matchedNames);
          }
        }
      }
      // Candidates are cleaned and tokenized like the query. calculateScore receives the candidate
      // tokens as its first list and the query tokens as its second, then calculatePrefixScore
      // works on the cleaned whole strings.
      List<String> candsList = new ArrayList(setCandTokens);
      for (int i = 0; i < candsList.size(); i++)
      {
        String cand = candsList.get(i);
        cand = deleteSpecialChar(cand);
        List<String> candToken = getListOfTokens(cand, new char[] { ' ' });
        replaceAnd(candToken);
        double score = calculateScore(candToken, queryTokens, this.lengthFlag);
        score = calculatePrefixScore(deleteSpecialChar(query), cand, score);
        if (score > tempScore) {
          tempScore = score;
        }
      }
      if (tempScore > maxScore) {
        maxScore = tempScore;
      }
    }
    return maxScore;
  }
  
  /**
   * Builds one name per matched tag pattern by joining the place's values for its tags with
   * spaces, skipping a tag equal to the one just before it, so [STREET, STREET, CITY] yields
   * street then city. Blank results are dropped, and null is returned when there are no patterns.
   */
  private List<String> generateNameFromActualMatched(Suggestion suggestion)
  {
    if ((suggestion == null) || (CollectionUtils.isEmpty(suggestion.getActualMatchedPatterns()))) {
      return null;
    }
    List<String> names = new ArrayList();
    for (List<Tag> tags : suggestion.getActualMatchedPatterns())
    {
      StringBuilder stringBuilder = new StringBuilder();
      Tag lastTag = null;
      for (Tag tag : tags)
      {
        if (lastTag == tag) {
          continue;
        }
        stringBuilder.append(fetchValue(tag, suggestion.getPlace())).append(" ");
        lastTag = tag;
      }
      if (!stringBuilder.toString().trim().isEmpty()) {
        names.add(stringBuilder.toString().trim());
      }
    }
    return names;
  }
  
  /**
   * BRAND maps to the place name and LOCALITY to getBuildUp; a tag without a case gives the empty
   * string.
   */
  private String fetchValue(Tag tag, POI place)
  {
    String value = "";
    switch (tag)
    {
    case BRAND: 
      value = place.getName();
      break;
    case DOOR: 
      value = place.getDoorNum();
      break;
    case STREET: 
      value = place.getStreet();
      break;
    case CITY: 
      value = place.getCity();
      break;
    case STATE: 
      value = place.getState();
      break;
    case ZIP: 
      value = place.getPostalcode();
      break;
    case COUNTY: 
      value = place.getCounty();
      break;
    case LOCALITY: 
      value = place.getBuildUp();
      break;
    case COUNTRY: 
      value = place.getCountry();
    }
    return value;
  }
  
  // Adds the swapped form of two-word queries where one word is numeric
  private List<String> rewriteQuery(List<String> queries)
  {
    // The set stops a swapped form being added twice, and the loop bound is the original size, so
    // appended forms are not swapped back; "12 main" adds "main 12", while one-word and three-word
    // queries are left alone.
    Set<String> queryList = new HashSet(queries);
    int size = queries.size();
    for (int i = 0; i < size; i++)
    {
      String s = queries.get(i);
      String[] split = StringUtils.split(s, " ");
      if ((split.length == 2) && ((StringUtils.isNumericSpace(split[0])) || (StringUtils.isNumericSpace(split[1]))))
      {
        String altQuery = split[1] + " " + split[0];
        if (!queryList.contains(altQuery))
        {
          queries.add(altQuery);
          queryList.add(altQuery);
        }
      }
    }
    return queries;
  }
  
  /**
   * Rewrites in place, so the list must be mutable; only whole tokens equal to "&" change.
   */
  private void replaceAnd(List<String> queryTokens)
  {
    for (int i = 0; i < queryTokens.size(); i++) {
      if ("&".equals(queryTokens.get(i))) {
        queryTokens.set(i, "and");
      }
    }
  }
  
  /**
   * Both strings are normalised (", " to a space, commas and hyphens removed, trimmed,
   * lower-cased, '&' to "and"), then at most one bonus applies, checked in order: prefix, contains
   * (only with applyContainsBonus), then word subset for queries of three or more words. The bonus
   * is added before multiplying by penalizeFactor, so score 5, prefixBonus 10 and a candidate two
   * tokens longer give 15 × 0.8649 = 12.97.
   */
  private double calculatePrefixScore(String query, String cand, double score)
  {
    if ((query == null) || (cand == null)) {
      return score;
    }
    String tmpQuery = query.replaceAll(", ", " ").replaceAll(",", "").replaceAll("-", "").trim()
      .toLowerCase(Locale.ROOT);
    String tmpCand = cand.replaceAll(", ", " ").replaceAll(",", "").replaceAll("-", "").trim()
      .toLowerCase(Locale.ROOT);
    
    tmpQuery = tmpQuery.replace("&", "and");
    tmpCand = tmpCand.replace("&", "and");
    if (tmpCand.startsWith(tmpQuery)) {
      score = (score + this.prefixBonus) * penalizeFactor(tmpQuery, tmpCand);
    } else if ((tmpCand.contains(tmpQuery)) && (this.applyContainsBonus)) {
      score = (score + this.containsBonus) * penalizeFactor(tmpQuery, tmpCand);
    } else if ((isSubset(tmpQuery, tmpCand)) && (numOfWords(tmpQuery) >= 3)) {
      score = (score + 20.0D) * penalizeFactor(tmpQuery, tmpCand);
    }
    return score;
  }
  
  /**
   * StringUtils.split ignores empty pieces from repeated spaces; null or empty gives 0.
   */
  private int numOfWords(String query)
  {
    if (StringUtils.isEmpty(query)) {
      return 0;
    }
    String[] split = StringUtils.split(query, " ");
    return split.length;
  }
  
  /**
   * True when every distinct query word appears among the candidate's words, in any order and any
   * count; "main st" is a subset of "st main road".
   */
  private boolean isSubset(String query, String cand)
  {
    Set<String> qwords = new HashSet();
    Set<String> cwords = new HashSet();
    String[] qwordI = query.split(" ");
    String[] words;
    int j = (words = qwordI).length;
    for (int i = 0; i < j; i++)
    {
      String word = words[i];
      qwords.add(word);
    }
    String[] cwordI = cand.split(" ");
    j = (words = cwordI).length;
    for (int i = 0; i < j; i++)
    {
      String word = words[i];
      cwords.add(word);
    }
    return cwords.containsAll(qwords);
  }
  
  /**
   * Uses Lucene StandardAnalyzer tokens from TokenUtility and shrinks the bonus by 0.93 for each
   * token the candidate has beyond the query, so four candidate tokens against two query tokens
   * give 0.93² = 0.8649. A candidate no longer than the query, an empty token list or an
   * IOException leaves the factor at 1.
   */
  private double penalizeFactor(String query, String cand)
  {
    double base = 0.93D;
    try
    {
      List<?> qtokens = TokenUtility.getStructuredTokens("", query, new StandardAnalyzer(
        Version.LUCENE_45));
      List<?> ctokens = TokenUtility.getStructuredTokens("", cand, new StandardAnalyzer(Version.LUCENE_45));
      if ((CollectionUtils.isNotEmpty(qtokens)) && (CollectionUtils.isNotEmpty(ctokens)))
      {
        int gaps = ctokens.size() - qtokens.size();
        if (gaps > 0) {
          return Math.pow(base, gaps);
        }
        return 1.0D;
      }
      return 1.0D;
    }
    catch (IOException ioe) {}
    return 1.0D;
  }
  
  /**
   * Fills per-token match levels with matchWord, turns them into a score with the formula
   * lengthFlag picks, then lets bonusScore add maxScore for identical lists.
   */
  private double calculateScore(List<String> queryToken, List<String> candToken, Boolean lengthFlag)
  {
    short[] candInfo = new short[candToken.size()];
    short[] queryInfo = new short[queryToken.size()];
    int[] orderInfo = new int[queryToken.size()];
    // A zero in orderInfo means that token matched nothing; matchWord stores 1-based positions.
    for (int i = 0; i < orderInfo.length; i++) {
      orderInfo[i] = 0;
    }
    matchWord(queryToken, candToken, queryInfo, candInfo, orderInfo);
    
    double score = 0.0D;
    if (lengthFlag.booleanValue()) {
      score = calculateWithLenth(queryInfo, candInfo, orderInfo);
    } else {
      score = calculateWithoutLenth(queryInfo, candInfo, orderInfo);
    }
    score = bonusScore(score, queryToken, candToken);
    
    return score;
  }
  
  /**
   * Averages the first list's levels over lengthPenalty times its length, adds orderWeight per
   * ordered pair, clamps to 0–9 and rescales to 0–maxScore. Two tokens at level 9 with
   * lengthPenalty 1 and one ordered pair at orderWeight 1 sum to 10, clamp to 9 and give maxScore.
   */
  private double calculateWithLenth(short[] queryInfo, short[] candInfo, int[] orderInfo)
  {
    double totalQueryScore = 0.0D;
    short[] scores;
    int j = (scores = queryInfo).length;
    for (int i = 0; i < j; i++)
    {
      short score = scores[i];
      totalQueryScore += score;
    }
    double score = totalQueryScore / (this.lengthPenalty * queryInfo.length);
    
    double orderScore = calculateOrderScore(orderInfo);
    score += this.orderWeight * orderScore;
    
    double preScore = calculatePreScore(candInfo, orderInfo);
    if (score < 0.0D) {
      score = 0.0D;
    }
    if (score > 9.0D) {
      score = 9.0D;
    }
    return this.maxScore * score / 9.0D;
  }
  
  /**
   * Sums the first list's levels, adds orderWeight per ordered pair times that list's length, and
   * subtracts preWeight times the position penalty times the second list's length. The total is
   * clamped to 0 through 9 per token, then divided by 9 × maxConsiderLength, so the result tops
   * out at maxScore × length / maxConsiderLength.
   */
  private double calculateWithoutLenth(short[] queryInfo, short[] candInfo, int[] orderInfo)
  {
    double score = 0.0D;
    double totalQueryScore = 0.0D;
    short[] scores;
    int j = (scores = queryInfo).length;
    for (int i = 0; i < j; i++)
    {
      short q = scores[i];
      totalQueryScore += q;
    }
    score = totalQueryScore;
    double orderScore = calculateOrderScore(orderInfo);
    score += this.orderWeight * orderScore * queryInfo.length;
    
    double preScore = calculatePreScore(candInfo, orderInfo);
    score -= this.preWeight * preScore * candInfo.length;
    if (score < 0.0D) {
      score = 0.0D;
    }
    if (score > 9 * queryInfo.length) {
      score = 9 * queryInfo.length;
    }
    return this.maxScore * score / (9.0D * this.maxConsiderLength);
  }
  
  /**
   * Counts neighbouring first-list tokens that matched consecutive second-list positions;
   * orderInfo {1, 2, 4} counts one pair, and an unmatched entry starts no pair.
   */
  private double calculateOrderScore(int[] orderInfo)
  {
    double score = 0.0D;
    for (int i = 0; i < orderInfo.length - 1; i++) {
      if ((orderInfo[i] > 0) && (orderInfo[(i + 1)] - orderInfo[i] == 1)) {
        score += 1.0D;
      }
    }
    return score;
  }
  
  /**
   * Sums the indices of matched entries, so matches later in the first list weigh more, then
   * divides by the second list's length; {3, 0, 5} against three tokens gives (0 + 2) / 3.
   */
  private double calculatePreScore(short[] candInfo, int[] orderInfo)
  {
    double preScore = 0.0D;
    for (int i = 0; i < orderInfo.length; i++) {
      if (orderInfo[i] > 0) {
        preScore += i;
      }
    }
    return preScore / candInfo.length;
  }
  
  /**
   * Compares every token pair case-insensitively and stores a level only when it beats the best
   * already stored for both tokens, so an earlier pair at the same level blocks a later one.
   * orderInfo[j] holds the 1-based candToken position that gave queryToken j its level.
   */
  private void matchWord(List<String> queryToken, List<String> candToken, short[] queryInfo, short[] candInfo, int[] orderInfo)
  {
    for (int i = 0; i < candToken.size(); i++) {
      for (int j = 0; j < queryToken.size(); j++)
      {
        String CandTmpStr = candToken.get(i);
        String tmpStr = queryToken.get(j);
        short type = similarJudeg(CandTmpStr.toLowerCase(Locale.ROOT), tmpStr.toLowerCase(Locale.ROOT));
        if ((queryInfo[j] < type) && (candInfo[i] < type))
        {
          candInfo[i] = type;
          queryInfo[j] = type;
          orderInfo[j] = (i + 1);
        }
      }
    }
  }
  
  // Maps the similarity of two words to a MatchType level
  protected short similarJudeg(String firstStr, String secondStr)
  {
    // Similarity can exceed 1 because getMaxMatch weights early characters double: "cafe" against
    // itself gives 2.0 and level 9, while "restaurant" against itself gives 15 / 10 = 1.5, not
    // above 1.5, so level 8.
    double similarity = getSimilarity(firstStr, secondStr);
    if (similarity < 0.67D) {
      return 0;
    }
    if (similarity > 1.5D) {
      return 9;
    }
    if (similarity > 1.2D) {
      return 8;
    }
    if (similarity > 0.999D) {
      return 7;
    }
    if (similarity > 0.849D) {
      return 6;
    }
    if (similarity > 0.749D) {
      return 5;
    }
    return 4;
  }
  
  /**
   * Divides the weighted match by the mean length of the two words; an empty second word scores 0.
   */
  private double getSimilarity(String firstStr, String secondStr)
  {
    double minLen = secondStr.length();
    if (minLen == 0.0D) {
      return 0.0D;
    }
    double totlen = (firstStr.length() + secondStr.length()) / 2.0D;
    
    int maxMatch = getMaxMatch(firstStr, secondStr);
    return 1.0D * maxMatch / totlen;
  }
  
  // Weighted common-subsequence score; matches near the start use characterWeight
  protected int getMaxMatch(String firstStr, String secondStr)
  {
    int max = 0;
    int len1 = firstStr.length();
    int len2 = secondStr.length();
    int[][] c = new int[len1 + 1][len2 + 1];
    for (int i = 1; i <= len1; i++) {
      c[i][0] = 0;
    }
    for (int j = 1; j <= len2; j++) {
      c[0][j] = 0;
    }
    // A longest-common-subsequence table where a matching character adds its weight instead of 1,
    // and max keeps the largest value set at any matching cell; "cafe" against "cafe" reaches 2 +
    // 2 + 2 + 2 = 8.
    for (int i = 1; i <= len1; i++) {
      for (int j = 1; j <= len2; j++) {
        if (firstStr.charAt(i - 1) == secondStr.charAt(j - 1))
        {
          int index = Math.max(i - 1, j - 1);
          if (index < this.characterWeight.size()) {
            c[i][j] = (c[(i - 1)][(j - 1)] + this.characterWeight.get(index).intValue());
          } else {
            c[i][j] = (c[(i - 1)][(j - 1)] + 1);
          }
          max = max > c[i][j] ? max : c[i][j];
        }
        else if (c[(i - 1)][j] >= c[i][(j - 1)])
        {
          c[i][j] = c[(i - 1)][j];
        }
        else
        {
          c[i][j] = c[i][(j - 1)];
        }
      }
    }
    return max;
  }
  
  /**
   * Adds a full maxScore when both lists have the same length and equal tokens at every position,
   * compared case-sensitively; two empty lists also qualify.
   */
  private double bonusScore(double score, List<String> queryToken, List<String> candToken)
  {
    Boolean result = Boolean.valueOf(true);
    int size = queryToken.size();
    if (size == candToken.size()) {
      for (int i = 0; i < size; i++) {
        if (!queryToken.get(i).equals(candToken.get(i))) {
          result = Boolean.valueOf(false);
        }
      }
    } else {
      result = Boolean.valueOf(false);
    }
    if (result.booleanValue()) {
      score += this.maxScore;
    }
    return score;
  }
}
