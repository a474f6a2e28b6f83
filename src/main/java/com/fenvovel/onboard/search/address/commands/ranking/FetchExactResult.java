/*
 * Narrows a geocoding response with two or more candidates to those whose per-attribute scores are
 * all exact, apart from attributes the request did not supply. doExecute first builds a list of
 * tolerated attributes from the standardized request street, then checks whether any candidate is
 * perfect. Each candidate then goes through isExact and, when the request has a street,
 * isSameStreetOriginalBody. The response list is replaced only when something survives. For a door
 * search where no candidate has an exact door, a second pass also tolerates DOOR.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.score.Score;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.query.knowledge.diacritic.DiacriticsHelper;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.KnowledgeType;
import com.fenvovel.search.knowledge.util.KnowledgeNormalizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class FetchExactResult extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{

  /**
   * Skipped for an exact city match without a street, for lower-level intent and for partial
   * matches, and also when there are fewer than two candidates to choose between.
   */
  @Override
  protected boolean isSkipped(RequestWrapper<GeoCodingRequest> request,
      ContextWrapper<GeoCodingContext> cwapper, ResponseWrapper<GeoCodingResponse> response)
  {
    return (request.getRequest().getIntent() == Intent.CITY && request.getRequest().getMatchType() == OneboxRequest.MatchType.Exact
        && StringUtils.isBlank(request.getRequest().getAddress().getStreet()))
        || request.getRequest().getIntent() == Intent.LOWERLEVEL
        || request.getRequest().getMatchType() == OneboxRequest.MatchType.Partial || response.getResponse() == null
        || response.getResponse().getAddresses() == null || response.getResponse().getAddresses().size() < 2;
  }

  @Override
  protected void doExecute(RequestWrapper<GeoCodingRequest> request,
      ContextWrapper<GeoCodingContext> cwapper, ResponseWrapper<GeoCodingResponse> response)
      throws SearchFlowException
  {

    List<GeoCodedAddress> resultTmp = response.getResponse().getAddresses();
    List<GeoCodedAddress> result = new ArrayList<GeoCodedAddress>();

    // Attributes whose score may be inexact without disqualifying a candidate. DISTANCE is always
    // tolerated, and each street part the request left out is added below, so with no request
    // street only DISTANCE is tolerated.
    List<AddressAttribute> matchTmp = new ArrayList<AddressAttribute>();
    matchTmp.add(AddressAttribute.DISTANCE);

    Street inRequestStreet = request.getRequest().getStdAddress().getStreet();
    if (null != inRequestStreet)
    {
      if (StringUtils.isEmpty(inRequestStreet.getPrefixDirection())
          && StringUtils.isEmpty(inRequestStreet.getSuffixDirection()))
        matchTmp.add(AddressAttribute.STREET_DIR);

      if (StringUtils.isEmpty(inRequestStreet.getOrdinalType()))
      {
        matchTmp.add(AddressAttribute.STREET_ORDINAL);
      }

      // Street type is tolerated only outside the CN region; in CN the door number is tolerated
      // instead.
      if (!Region.is(Region.CN)
          && (StringUtils.isBlank(inRequestStreet.getPrefixStreetType())
              && StringUtils.isBlank(inRequestStreet.getSuffixStreetType())))
        matchTmp.add(AddressAttribute.STREET_TYPE);

      if (Region.is(Region.CN))
        matchTmp.add(AddressAttribute.DOOR);
    }

    // Computed once over all candidates before filtering, so that isExact rejects reduced-score
    // candidates only when a perfect one exists.
    boolean hasPerfect = hasPerfectRecords(resultTmp);

    KnowledgeRepository knowledgeRepository = KnowledgeRepositoryFactory
        .getKnowledgeRepository(
            request.getRequest().getStdAddress().getCountry().getIso3Name());
    for (GeoCodedAddress gAddr : resultTmp)
    {
      if (isExact(gAddr.getScore(), matchTmp, hasPerfect))
      {
        // A score-exact candidate must also share the request's original street tokens; without a
        // request street, the score check alone decides.
        if (null == inRequestStreet || isSameStreetOriginalBody(knowledgeRepository, inRequestStreet,
            gAddr.getAddress().getStreet()))
          result.add(gAddr);
      }
    }

    // Replacing only on a non-empty result keeps the full list when nothing qualifies.
    if (!result.isEmpty())
    {
      response.getResponse().setAddresses(result);
    }
    else if (request.getRequest().isDoorSearch())
    {
      // If any candidate matches the door exactly, the list is kept whole. Otherwise DOOR is
      // tolerated and the score filter reruns, this time without the street-token check; result is
      // still empty here, so it holds only the second pass.
      boolean keepResultForStreetOnlySearch = false;
      for (GeoCodedAddress geo : resultTmp)
      {
        if (Score.isExactScore(
            geo.getScore().getItemScore(AddressAttribute.DOOR).getFloatScore()))
        {
          keepResultForStreetOnlySearch = true;
          break;
        }
      }

      if (!keepResultForStreetOnlySearch)
      {
        matchTmp.add(AddressAttribute.DOOR);
        for (GeoCodedAddress geo : resultTmp)
        {
          if (isExact(geo.getScore(), matchTmp, hasPerfect))
          {
            result.add(geo);
          }
        }

        if (!result.isEmpty())
          response.getResponse().setAddresses(result);
      }
    }
  }

  /**
   * True only when both streets have converted tokens and their original token lists are
   * non-empty, of equal length and agree position by position. A pair agrees if it matches
   * ignoring case, after ICU folding, or after diacritic reverse mapping, or if both tokens are
   * numeric words of the same kind per getNumericType. One disagreeing position rejects the
   * street.
   */
  private boolean isSameStreetOriginalBody(KnowledgeRepository repository, Street inRequestStreet,
      Street streetCandidate)
  {
    List<String> bodies = inRequestStreet.getConvertedTokenList();
    if (CollectionUtils.isEmpty(streetCandidate.getConvertedTokenList())
        || CollectionUtils.isEmpty(bodies))
      return false;
    List<String> multiLanguageOriginalTokens = inRequestStreet.getOriginalTokenList();
    List<String> candidateOriginalTokens = streetCandidate.getOriginalTokenList();
    List<Boolean> isSameName = new ArrayList<>();
    if (CollectionUtils.isNotEmpty(multiLanguageOriginalTokens)
        && CollectionUtils.isNotEmpty(candidateOriginalTokens)
        && candidateOriginalTokens.size() == multiLanguageOriginalTokens.size())
    {
      for (int i = 0; i < multiLanguageOriginalTokens.size(); i++)
      {
        String token1 = multiLanguageOriginalTokens.get(i);
        String token2 = candidateOriginalTokens.get(i);
        if (token1.equalsIgnoreCase(token2))
          isSameName.add(true);
        else if (KnowledgeNormalizer.getICUFoldedString(token1).equalsIgnoreCase(
            KnowledgeNormalizer.getICUFoldedString(token2)))
          isSameName.add(true);
        else if (DiacriticsHelper.getInstance().reverseMapping(token1)
            .equalsIgnoreCase(DiacriticsHelper.getInstance().reverseMapping(token2)))
          isSameName.add(true);
        else if (null != repository.getNumericWordRoot(token1)
            && null != repository.getNumericWordRoot(token2))
        {
          if (getNumericType(repository, token1).equals(getNumericType(repository, token2)))
            isSameName.add(true);
          else
            isSameName.add(false);
        }
        else
          isSameName.add(false);
      }

      if (isSameName.contains(false))
        return false;
      else
        return true;
    }
    else
      return false;
  }

  /**
   * Classifies a token whose numeric word root the caller has already checked is non-null. A token
   * that is its own root counts as ABBR_COMMON. Any other token is NUMERIC_WORD, becomes
   * ABBR_COMMON if it has a common abbreviation root, and becomes ORDINAL if it has an ordinal
   * root; the ordinal check wins because it runs last.
   */
  private KnowledgeType getNumericType(KnowledgeRepository repository, String numberStr)
  {
    if (repository.getNumericWordRoot(numberStr).getRoot().equalsIgnoreCase(numberStr))
      return KnowledgeType.ABBR_COMMON;
    KnowledgeType result = KnowledgeType.NUMERIC_WORD;
    if (null != repository.getCommonAbbrRoot(numberStr))
      result = KnowledgeType.ABBR_COMMON;
    if (null != repository.getOrdinalRoot(numberStr))
      result = KnowledgeType.ORDINAL;
    return result;
  }

  /**
   * True when at least one candidate scores above 0.99 overall and has no reduce factor; a score
   * of exactly 0.99 does not count.
   */
  private boolean hasPerfectRecords(List<GeoCodedAddress> resultTmp)
  {
    for (GeoCodedAddress geo : resultTmp)
    {
      if (geo.getScore().getFloatScore() > 0.99 && geo.getScore().getReduceFactor() == null)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * A candidate passes when every entry in its score map is tolerated or exact per
   * Score.isExactScore. A null or empty map fails, and so does any candidate carrying a reduce
   * factor when a perfect candidate exists.
   */
  private boolean isExact(Score addrScore, List<AddressAttribute> matchTmp, boolean hasPerfect)
  {
    if (null == addrScore || null == addrScore.getScoreMap() || addrScore.getScoreMap().isEmpty())
      return false;

    if (hasPerfect && addrScore.getReduceFactor() != null)
    {
      return false;
    }

    for (Map.Entry<AddressAttribute, Score> item : addrScore.getScoreMap().entrySet())
    {
      if (matchTmp.contains(item.getKey()) || Score.isExactScore(item.getValue().getFloatScore()))
      {
        continue;
      }
      else
      {
        // An inexact STREET score is forgiven when each of its sub-scores is tolerated or exact.
        // For example, a STREET score lowered only by its STREET_DIR sub-score passes when the
        // request gave no direction.
        if (item.getKey() == AddressAttribute.STREET && (matchTmp.contains(AddressAttribute.STREET_DIR)
            || matchTmp.contains(AddressAttribute.STREET_TYPE) || matchTmp.contains(AddressAttribute.STREET_ORDINAL)))
        {
          // Check leaf items if the STREET can't get 1 score and
          // STREET_DIR,STREET_TP,STREET_ORD exist.
          for (Map.Entry<AddressAttribute, Score> subItem : item.getValue().getScoreMap().entrySet())
          {
            if (!matchTmp.contains(subItem.getKey())
                && !Score.isExactScore(subItem.getValue().getFloatScore()))
            {
              return false;
            }
          }
        }
        else
        {
          return false;
        }
      }
    }

    return true;
  }
}
