/*
 * Matches when the context reports a good POI and the current candidate passes both the
 * brand-street-path check and the bad-street-path check of ExactPreferredUtils.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

public class HasGoodPoiAndCurrentIsStreet implements Condition {
   @Override
   public boolean isSatisfied(ConditionContext context, RequestWrapper<OneboxRequest> requestWrapper, List<TagCandidate> tagCandidatesList, List<Result> resultList, int index) {
      // The checks short-circuit: the candidate at index is read only after isHasGoodPoi returns
      // true.
      if (context.isHasGoodPoi() && ExactPreferredUtils.isBrandStreetPath(tagCandidatesList.get(index)) && ExactPreferredUtils.isBadStreetPath(tagCandidatesList.get(index))) {
         return true;
      }
      return false;
   }
}
