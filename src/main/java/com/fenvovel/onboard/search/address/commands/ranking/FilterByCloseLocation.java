/*
 * Removes near-duplicate street or cross-street candidates that lie close together, keeping the
 * better of each close pair. removeBadResult walks the candidates in order and compares each with
 * the ones kept so far. A candidate within the distance limit of a kept one either replaces it,
 * when isBetter says so, or is dropped. removeResultForUnification offers the same deduplication
 * to other callers.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.commands.AddressCommandUtil;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.score.Score;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

public class FilterByCloseLocation extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{
  /**
   * Two candidates closer than this, as measured by GisHelper.distance, count as the same place.
   */
  private static double limitedDistance = 50;
  /**
   * Shared across calls. getDistance returns a similarity where larger means closer, not an edit
   * count.
   */
  private static StringDistance sd = new LevensteinDistance();

  /**
   * Runs only for street and cross-street searches with at least two candidates, and not for city
   * intent or for a street search that gives a door number.
   */
  @Override
  protected boolean isSkipped(RequestWrapper<GeoCodingRequest> request,
      ContextWrapper<GeoCodingContext> cwapper, ResponseWrapper<GeoCodingResponse> response)
  {
    return (request.getRequest().getType() != GeoCodingRequest.SearchType.STREET && request.getRequest().getType() != GeoCodingRequest.SearchType.XSTREET)
        || request.getRequest().getIntent() == Intent.CITY || response.getResponse() == null
        || response.getResponse().getAddresses() == null
        || response.getResponse().getAddresses().size() < 2 || (request.getRequest().getType() == GeoCodingRequest.SearchType.STREET 
        && !StringUtils.isBlank(request.getRequest().getAddress().getDoor()));
  }

  @Override
  protected void doExecute(RequestWrapper<GeoCodingRequest> request,
      ContextWrapper<GeoCodingContext> cwapper, ResponseWrapper<GeoCodingResponse> response)
      throws SearchFlowException
  {
    response.getResponse()
        .setAddresses(removeBadResult(response.getResponse().getAddresses(), request.getRequest()));
  }

  /**
   * Returns the input list itself when the request has no street or there are fewer than two
   * candidates; otherwise it returns a new filtered list.
   */
  public static List<GeoCodedAddress> removeResultForUnification(GeoCodingRequest request,
      List<GeoCodedAddress> listSources)
  {
    if (StringUtils.isBlank(request.getAddress().getStreet()) || CollectionUtils.isEmpty(listSources)
        || listSources.size() < 2)
      return listSources;

    return removeBadResult(listSources, request);
  }

  private static List<GeoCodedAddress> removeBadResult(List<GeoCodedAddress> addresses,
      GeoCodingRequest request)
  {
    // Holds the kept candidates. A later candidate can replace an earlier one, which moves the
    // winner to the end of the list.
    List<GeoCodedAddress> result = new ArrayList<GeoCodedAddress>();
    for (GeoCodedAddress gAddr : addresses)
    {
      boolean close = false;
      for (GeoCodedAddress gAddrTmp : result)
      {
        try
        {
          // filter result for unification
          if (request.getType().equals(GeoCodingRequest.SearchType.STREET))
          {
            // For street searches, a kept candidate is compared only if it is the same address as
            // the new one, unless request.isNoAdmin() is true; an exception from that check skips
            // the pair. Cross-street searches compare against every kept candidate.
            if (!(request.isNoAdmin()
                || AddressCommandUtil.sameAddress(gAddr, gAddrTmp, request)))
              continue;
          }
        }
        catch (Exception e)
        {
          // not mandatory attributes.
          continue;
        }

        if (GisHelper.distance(gAddr.getLocation(), gAddrTmp.getLocation()) < limitedDistance)
        {
          close = true;
          if (isBetter(gAddr, gAddrTmp, request))
          {
            result.remove(gAddrTmp);
            result.add(gAddr);
          }
          // Breaking right after changing result is required, because continuing the for-each over
          // the modified list would throw ConcurrentModificationException. It also means each new
          // candidate merges with at most one kept candidate.
          break;
        }
      }

      if (!close)
      {
        result.add(gAddr);
      }
    }

    return result;
  }

  /**
   * True when gAddr1 should replace gAddr2. The higher STREET item score wins. On a tie, a
   * cross-street search prefers a strictly higher CROSS_STREET score; otherwise the name closer to
   * the request street wins. Equal outcomes keep gAddr2.
   */
  private static boolean isBetter(GeoCodedAddress gAddr1, GeoCodedAddress gAddr2,
      GeoCodingRequest request)
  {
    Score score1 = null;
    Score score2 = null;

    if (null != gAddr1.getScore())
      score1 = gAddr1.getScore().getItemScore(AddressAttribute.STREET);
    if (null != gAddr2.getScore())
      score2 = gAddr2.getScore().getItemScore(AddressAttribute.STREET);

    if (null != score1 && null != score2)
    {
      if (Float.compare(score1.getFloatScore(), score2.getFloatScore()) > 0)
      {
        return true;
      }
      else if (Float.compare(score1.getFloatScore(), score2.getFloatScore()) < 0)
      {
        return false;
      }
      else if (request.getType() == GeoCodingRequest.SearchType.XSTREET)
      {
        score1 = gAddr1.getScore().getItemScore(AddressAttribute.CROSS_STREET);
        score2 = gAddr2.getScore().getItemScore(AddressAttribute.CROSS_STREET);
        if (score1 != null && score2 != null
            && Float.compare(score1.getFloatScore(), score2.getFloatScore()) > 0)
        {
          return true;
        }
      }

      // This is reached only when the street scores are equal. LevensteinDistance returns a
      // similarity that is 1 for identical strings. For request "main st", the name "main st"
      // scores 1.0 and "maine st" scores 0.875 (one edit over 8 chars), so the closer name wins.
      if (Float
          .compare(
              sd.getDistance(
                  gAddr1.getAddress().getStreet().getOriginalName().toLowerCase(Locale.ROOT),
                  request.getAddress().getStreet().toLowerCase(Locale.ROOT)),
              sd.getDistance(
                  gAddr2.getAddress().getStreet().getOriginalName().toLowerCase(Locale.ROOT),
                  request.getAddress().getStreet()
                      .toLowerCase(Locale.ROOT))) > 0)
        return true;
    }
    else
    {
      // When either STREET score is missing, gAddr1 wins only if it has one and gAddr2 does not;
      // if both are missing, gAddr2 is kept.
      return null != score1;
    }
    return false;
  }
}
