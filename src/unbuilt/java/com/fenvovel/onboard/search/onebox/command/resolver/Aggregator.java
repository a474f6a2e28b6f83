/*
 * Resolves tag candidates in the onebox flow. doExecute takes the first TagResultInfo from the
 * context, or TagResultInfo.Default when that list is empty, and runs the Strategy picked for it.
 * It then makes sure the response names at least one tag candidate in use. isSkipped uses the same
 * lat/lon-only check on the first candidate as TagInfoGather.
 */
package com.fenvovel.onboard.search.onebox.command.resolver;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.TagResultInfo;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferred;
import com.fenvovel.onboard.search.onebox.command.strategy.Strategy;
import com.fenvovel.onboard.search.places.PlaceSearchService;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class Aggregator extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>
{

   private PlaceSearchService placeSearchService;

   public Aggregator(PlaceSearchService placeSearchService)
   {
      this.placeSearchService = placeSearchService;
      initStrategyMap();
   }

   private void initStrategyMap()
   {
   }

   @Override
   protected void doExecute(RequestWrapper<OneboxRequest> request, ContextWrapper<OneboxContext> context,
            ResponseWrapper<OneboxResponse> response) throws SearchFlowException
   {
      getStrategy(getTagResultInfo(context.getContext().getTagResultInfoList())).execute(request, context, response);
      // Runs after the strategy, so a response left with no candidates in use still gets the
      // context's first tag candidate as a fallback.
      validateTagCandidatesInUse(context, response);
      return;
   }

   private void validateTagCandidatesInUse(ContextWrapper<OneboxContext> context, ResponseWrapper<OneboxResponse> response)
   {
      if (response == null || response.getResponse() == null) return;
      // Adds a candidate only when the in-use list is null or empty and the context has at least
      // one candidate; an existing in-use list is left unchanged.
      if ((response.getResponse().getTagCandidatesInUse() == null || response.getResponse().getTagCandidatesInUse().isEmpty() )
               && context != null && context.getContext() != null && context.getContext().getTagCandidates() != null
               && !context.getContext().getTagCandidates().isEmpty())
      {
         response.getResponse().addTagCandidateInUse(context.getContext().getTagCandidates().get(0));
      }
   }

   /**
    * The type argument is not consulted: every call returns a new ExactPreferred built on the
    * place search service.
    */
   private Strategy getStrategy(TagResultInfo type)
   {
      return new ExactPreferred(placeSearchService);
   }

   private TagResultInfo getTagResultInfo(List<TagResultInfo> types)
   {
      if (CollectionUtils.isEmpty(types))
      {
         return TagResultInfo.Default;
      }
      else
      {
         return types.get(0);
      }
   }

   @Override
   protected boolean isSkipped(RequestWrapper<OneboxRequest> requestWrapper,
            ContextWrapper<OneboxContext> contextWrapper,
            ResponseWrapper<OneboxResponse> responseWrapper)
   {
      List<TagCandidate> candis = contextWrapper.getContext().getTagCandidates();
      // Unlike TagInfoGather, a null or empty candidate list does not skip this command; only a
      // first candidate with lat/lon but no address and no brand does.
      if (CollectionUtils.isNotEmpty(candis))
      {
         if (isRGCReq(candis.get(0))) return true;
      }
      return false;
   }

   private boolean isRGCReq(TagCandidate tagCandi)
   {
      return !tagCandi.isLatLonEmpty() && tagCandi.isAddressEmpty() && tagCandi.isBrandEmpty();
   }
}
