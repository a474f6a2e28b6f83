/*
 * Matches when the current candidate is a POI and the results already hold a good city-level POI
 * hit. The scan skips non-POI results. A remaining result must have a city-POI tag pattern, a
 * place response with at least one POI, a precision of at least Medium, and be city-exact.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class HasGoodResultFromCityPOIAndCurrentIsPoi implements Condition {
   @Override
   public boolean isSatisfied(ConditionContext context, RequestWrapper<OneboxRequest> requestWrapper, List<TagCandidate> tagCandidatesList, List<Result> resultList, int index) {
      // The result scan runs before the current candidate is read, so a false scan never touches
      // index.
      if (hasGoodResultFromCityPOIPattern(resultList) && ExactPreferredUtils.isPOI(tagCandidatesList.get(index))) {
         return true;
      }
      return false;
   }

   private boolean hasGoodResultFromCityPOIPattern(List<Result> resultList) {
      // resultList is iterated without a null check, so callers must pass a non-null list. An
      // empty list yields false.
      for (Result result : resultList) {
         if (!ExactPreferredUtils.isPOI(result)) {
            continue;
         }
         // All three checks run for every POI result before they are combined, so isCityExact is
         // evaluated even when the pattern check has already failed.
         boolean isCityPattern = ExactPreferredUtils.isCityPOIPattern(result.getTagCandidate());
         boolean isGoodResult = isGoodPOIResult(result);
         boolean isExact = ExactPreferredUtils.isCityExact(result);
         if (isCityPattern && isGoodResult && isExact) {
            return true;
         }
      }
      return false;
   }

   private boolean isGoodPOIResult(Result result) {
      // A missing wrapper, a missing response or an empty POI list rejects the result before
      // precision is read. The response is cast to PlaceSearchResponse, so the wrapper must hold
      // that type.
      if (result.getPlaceResponseWrapper() == null
               || result.getPlaceResponseWrapper().getResponse() == null
               || CollectionUtils.isEmpty(((PlaceSearchResponse) result.getPlaceResponseWrapper().getResponse()).getPois())) {
         return false;
      }
      // Precision is dereferenced directly here, so a result that reaches this line must carry a
      // non-null precision.
      return result.getPrecision().betterOrEquals(Precision.Medium);
   }
}
