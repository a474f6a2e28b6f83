/*
 * Matches when the context reports a good POI and the current candidate is a street-only tag whose
 * street text is short.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

public class HasGoodPoiAndCurrentIsShortStreet implements Condition {
   @Override
   public boolean isSatisfied(ConditionContext context, RequestWrapper<OneboxRequest> requestWrapper, List<TagCandidate> tagCandidatesList, List<Result> resultList, int index) {
      // The street-only test runs before the length test, and both read the same candidate at
      // index.
      if (context.isHasGoodPoi() && ExactPreferredUtils.isStreetOnly(tagCandidatesList.get(index)) && isShortStreetPath(tagCandidatesList.get(index))) {
         return true;
      }
      return false;
   }

   private boolean isShortStreetPath(TagCandidate tagCandidate) {
      // In the CN region no street counts as short, so this condition is always false there.
      if (Region.getCurrentRegion() == Region.CN) {
         return false;
      }
      // The string from getStreet(" ") may be at most 4 characters long. For example, a
      // 4-character street passes and a 5-character one fails.
      return tagCandidate.getStreet(" ").length() <= 4;
   }
}
