/*
 * Matches when the current candidate has a brand, a door and a street, and some result has a
 * street-door tag pattern with a precision of at least MediumExact.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

public class HasStreetDoorAndCurrentIsBrandStreetDoor implements Condition {
   @Override
   public boolean isSatisfied(ConditionContext context, RequestWrapper<OneboxRequest> requestWrapper, List<TagCandidate> tagCandidatesList, List<Result> resultList, int index) {
      TagCandidate currentTagCandidate = tagCandidatesList.get(index);
      // The current candidate is checked first, so the result scan runs only when brand, door and
      // street are all present.
      if (currentTagCandidate.isBrandEmpty()
               || currentTagCandidate.isDoorEmpty()
               || currentTagCandidate.isStreetEmpty()) {
         return false;
      }
      // The whole result list is scanned regardless of index. Each result's precision is
      // dereferenced directly, so it must be non-null, and resultList must be non-null.
      for (Result result : resultList) {
         if (result.getPrecision().betterOrEquals(Precision.MediumExact)
                  && ExactPreferredUtils.isStreetDoorPattern(result.getTagCandidate())) {
            return true;
         }
      }
      return false;
   }
}
