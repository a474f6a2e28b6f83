/*
 * Matches when some result has both a street and a cross street at MediumExact precision or
 * better, and the current candidate's brand or street begins with one of the special cross marks.
 * The result scan runs first and returns early. Only after that is the current candidate read, and
 * it must have both a brand and a street.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class HasXstreetAndCurrentIsBrandXmarkStreet implements Condition {
   /**
    * These marks are tested only as prefixes of the trimmed text. Any one of them is enough, so
    * their order does not matter.
    */
   public static final String[] SPECIAL_XMARKS = {"&", "@", "/"};

   @Override
   public boolean isSatisfied(ConditionContext context,
                              RequestWrapper<OneboxRequest> requestWrapper,
                              List<TagCandidate> tagCandidatesList,
                              List<Result> resultList, int index) {
      if (CollectionUtils.isEmpty(resultList)) {
         return false;
      }
      boolean isHasXstreet = false;
      // Results with a null tag candidate are skipped. Once the street checks pass, precision is
      // read directly and must be non-null.
      for (Result result : resultList) {
         if (result.getTagCandidate() != null
                  && !result.getTagCandidate().isStreetEmpty()
                  && !result.getTagCandidate().isXStreetEmpty()
                  && result.getPrecision().betterOrEquals(Precision.MediumExact)) {
            isHasXstreet = true;
            break;
         }
      }
      if (!isHasXstreet) {
         return false;
      }
      // index must be valid here, because the candidate is fetched only after a qualifying result
      // was found.
      TagCandidate currentTagCandidate = tagCandidatesList.get(index);
      if (currentTagCandidate.isBrandEmpty() || currentTagCandidate.isStreetEmpty()) {
         return false;
      }
      // Either field is enough. For example, a brand returned as " &Main" trims to "&Main" and
      // passes, while "Main & Oak" fails because only the start is tested.
      boolean isBrandXmarkStreet = startsWithXmark(currentTagCandidate.getBrand(" "));
      boolean isxxStreet = startsWithXmark(currentTagCandidate.getStreet(" "));
      return isBrandXmarkStreet || isxxStreet;
   }

   /**
    * StringUtils.trim returns null for null input, so the empty check that follows covers null,
    * empty and all-blank strings.
    */
   private boolean startsWithXmark(String fieldString) {
      String fieldStringTrim = StringUtils.trim(fieldString);
      if (StringUtils.isEmpty(fieldStringTrim)) {
         return false;
      }
      for (String specialXMark : SPECIAL_XMARKS) {
         if (StringUtils.startsWith(fieldStringTrim, specialXMark)) {
            return true;
         }
      }
      return false;
   }
}
