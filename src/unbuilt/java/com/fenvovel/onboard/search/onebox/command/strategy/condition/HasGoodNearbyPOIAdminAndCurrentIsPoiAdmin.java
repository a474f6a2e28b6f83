/*
 * Decides whether the candidate at the given index is a POI-admin tag while the result list
 * already holds a good nearby POI-admin match. isSatisfied pairs a scan of the whole result list
 * with a check on the current candidate. A result counts only if it has a POI-admin tag, a
 * precision of at least MediumExact, and a geocoder distance of at least Nearby.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.ResponseHelper;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

public class HasGoodNearbyPOIAdminAndCurrentIsPoiAdmin implements Condition {
   @Override
   public boolean isSatisfied(
                               ConditionContext context,
                               RequestWrapper<OneboxRequest> requestWrapper,
                               List<TagCandidate> tagCandidatesList,
                               List<Result> resultList,
                               int index) {
      // The scan runs first, so the candidate at index is read only once a good nearby match
      // exists.
      if (hasGoodNearbyPOIAdmin(resultList) && ExactPreferredUtils.isPOIAdmin(tagCandidatesList.get(index))) {
         return true;
      }
      return false;
   }

   private boolean hasGoodNearbyPOIAdmin(List<Result> resultList) {
      // A null or empty result list means there is no match.
      if (resultList == null || resultList.isEmpty()) {
         return false;
      }
      for (Result result : resultList) {
         // A null precision, a null geocoder wrapper or a null distance makes that result fail
         // instead of throwing.
         if (ExactPreferredUtils.isPOIAdmin(result.getTagCandidate())
                  && result.getPrecision() != null
                  && result.getPrecision().betterOrEquals(Precision.MediumExact)
                  && nearbyAddress(result.getGeocoderResponseWrapper())) {
            return true;
         }
      }
      return false;
   }

   private boolean nearbyAddress(ResponseWrapper<GeoCodingResponse> geocoderResponseWrapper) {
      if (geocoderResponseWrapper == null) {
         return false;
      }
      Distance distance = ResponseHelper.getAddressDistance(geocoderResponseWrapper.getResponse());
      if (distance == null) {
         return false;
      }
      // Distance is ranked like precision, so any distance at least as good as Nearby passes.
      return distance.betterOrEquals(Distance.Nearby);
   }
}
