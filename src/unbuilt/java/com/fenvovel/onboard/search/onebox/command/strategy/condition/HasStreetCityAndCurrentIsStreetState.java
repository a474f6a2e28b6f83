/*
 * Matches when an earlier candidate had a street and a city but no state, with a result of
 * MediumExact precision or better at the same position. The current candidate must have a street
 * and a state but no city. The two helpers mirror each other over the city and state fields.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class HasStreetCityAndCurrentIsStreetState implements Condition {
   @Override
   public boolean isSatisfied(ConditionContext context, RequestWrapper<OneboxRequest> requestWrapper, List<TagCandidate> tagCandidatesList, List<Result> resultList, int index) {
      // A null candidate list or a null or empty result list gives false.
      if (tagCandidatesList == null || CollectionUtils.isEmpty(resultList)) {
         return false;
      }
      boolean isHasStreetCity = false;
      // Only positions before index are scanned, paired by position with resultList, and the loop
      // stops at the end of resultList. With index 0 nothing is scanned. With index 3 and two
      // results, positions 0 and 1 are checked.
      for (int i = 0; i < index && resultList.size() > i; i++) {
         if (hasStreetCity(tagCandidatesList.get(i))
                  && resultList.get(i).getPrecision() != null
                  && resultList.get(i).getPrecision().betterOrEquals(Precision.MediumExact)) {
            isHasStreetCity = true;
            break;
         }
      }
      // This runs even when no earlier match was found, so index must be valid in
      // tagCandidatesList.
      boolean hasStreetState = hasStreetState(tagCandidatesList.get(index));
      return isHasStreetCity && hasStreetState;
   }

   private boolean hasStreetState(TagCandidate tagCandidate) {
      return !tagCandidate.isStreetEmpty() && tagCandidate.isCityEmpty() && !tagCandidate.isStateEmpty();
   }

   private boolean hasStreetCity(TagCandidate tagCandidate) {
      return !tagCandidate.isStreetEmpty() && !tagCandidate.isCityEmpty() && tagCandidate.isStateEmpty();
   }
}
