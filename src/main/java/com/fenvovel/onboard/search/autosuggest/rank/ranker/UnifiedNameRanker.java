/*
 * Scores a suggestion's name match by choosing a ranker for each structured form of the query and
 * keeping the best score. rank gets structured queries from QueryConvertor and stores each one on
 * the shared NameDataProvider before selectNameRankStrategy reads it. When none are produced, it
 * ranks once with whatever structured query the provider already holds.
 */
package com.fenvovel.onboard.search.autosuggest.rank.ranker;

import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.DataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.NameDataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.util.QueryConvertor;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.util.StructuredQuery;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class UnifiedNameRanker
  implements Ranker
{
  private RankingConfig config;
  private boolean lengthConsiderationFlag;
  private static final double INVALID_SCORE = 0.0D;
  /**
   * In the unstructured path, a suggestion with no place outside the GROUPED_POI task keeps one
   * hundredth of its score.
   */
  private static final double NON_MATCH_NORMALIZE_FACTOR = 0.01D;
  
  public UnifiedNameRanker(RankingConfig config, Boolean lengthConsiderationFlag)
  {
    this.config = config;
    this.lengthConsiderationFlag = lengthConsiderationFlag.booleanValue();
  }
  
  public double rank(DataProvider dataProvider)
  {
    NameDataProvider nameDataProvider = (NameDataProvider)dataProvider;
    List<StructuredQuery> structuredQueries = QueryConvertor
      .structuriseQueryForRanking(nameDataProvider);
    
    // Starting at INVALID_SCORE means negative scores never win, and the result is 0 when no
    // ranker applies.
    double maxScore = INVALID_SCORE;
    if (CollectionUtils.isEmpty(structuredQueries))
    {
      Ranker ranker = selectNameRankStrategy(nameDataProvider);
      // A non-null ranker means getSuggestion() was non-null, so the place check below can
      // dereference it.
      if (ranker != null)
      {
        maxScore = ranker.rank(nameDataProvider);
        if ((nameDataProvider.getSuggestion().getPlace() == null) && 
          (!StringUtils.equals(nameDataProvider.getTaskName(), "GROUPED_POI"))) {
          maxScore *= NON_MATCH_NORMALIZE_FACTOR;
        }
      }
      return maxScore;
    }
    for (StructuredQuery structuredQuery : structuredQueries)
    {
      // Must precede selectNameRankStrategy and rank, which both read the query from the provider;
      // the last query stays set after the loop.
      nameDataProvider.setStructuredQuery(structuredQuery);
      Ranker ranker = selectNameRankStrategy(nameDataProvider);
      if (ranker != null)
      {
        double tmpScore = ranker.rank(nameDataProvider);
        if (tmpScore > maxScore) {
          maxScore = tmpScore;
        }
      }
    }
    return maxScore;
  }
  
  /**
   * Returns null without a suggestion. With a structured query, address suggestions get
   * AddressNameRanker and place suggestions with a COMBINED query get CombinedNameRanker.
   * Everything else, including no structured query, gets a new POINameRanker without the contains
   * bonus.
   */
  private Ranker selectNameRankStrategy(NameDataProvider nameDataProvider)
  {
    Suggestion sg = nameDataProvider.getSuggestion();
    if (sg == null) {
      return null;
    }
    StructuredQuery sq = nameDataProvider.getStructuredQuery();
    if (sq != null)
    {
      if (sg.getType() == Suggestion.SuggestionType.ADDRESS) {
        return new AddressNameRanker();
      }
      if ((sg.getType() == Suggestion.SuggestionType.PLACE) && 
        (sq.getQueryType() == StructuredQuery.QueryType.COMBINED)) {
        return new CombinedNameRanker(this.config, this.lengthConsiderationFlag);
      }
    }
    return new POINameRanker(this.config, Boolean.valueOf(this.lengthConsiderationFlag));
  }
}
