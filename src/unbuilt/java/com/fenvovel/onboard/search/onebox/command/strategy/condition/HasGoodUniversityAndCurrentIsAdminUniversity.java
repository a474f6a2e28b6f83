/*
 * Matches only in the CN region, when the context has a good POI and the current candidate has a
 * city and a brand ending in the university category word.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class HasGoodUniversityAndCurrentIsAdminUniversity implements Condition {
   /**
    * The brand must end with exactly these two characters. It is a suffix test, so text before
    * them is ignored.
    */
   private static final String CATEGORY_UNIVERSITY = "大学";
   @Override
   public boolean isSatisfied(ConditionContext context, RequestWrapper<OneboxRequest> requestWrapper, List<TagCandidate> tagCandidatesList, List<Result> resultList, int index) {
      // The region test comes first, so outside CN no candidate is read. City and brand are tested
      // for non-empty before endsWith, so a null or empty brand returns false without throwing.
      if (Region.getCurrentRegion() == Region.CN
               && context.isHasGoodPoi()
               && StringUtils.isNotEmpty(tagCandidatesList.get(index).getCity(null))
               && StringUtils.isNotEmpty(tagCandidatesList.get(index).getBrand(null))
               && tagCandidatesList.get(index).getBrand(null).endsWith(CATEGORY_UNIVERSITY)) {
         return true;
      }
      return false;
   }
}
