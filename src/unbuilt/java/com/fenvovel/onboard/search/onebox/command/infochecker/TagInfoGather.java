/*
 * Defines a compound onebox search-flow command whose isSkipped reports true when the context
 * holds no tag candidates. It also reports true when the first candidate has a lat/lon but no
 * address and no brand.
 */
package com.fenvovel.onboard.search.onebox.command.infochecker;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.TagCandidate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class TagInfoGather extends CompoundCommand<OneboxRequest, OneboxContext, OneboxResponse>
{

   public TagInfoGather()
   {
      super(createCommands());
   }

   private static List<SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>> createCommands()
   {
      List<SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>> cmds = new ArrayList<SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>>();
      return cmds;
   }

   @Override
   protected boolean isSkipped(RequestWrapper<OneboxRequest> requestWrapper,
            ContextWrapper<OneboxContext> contextWrapper,
            ResponseWrapper<OneboxResponse> responseWrapper)
   {
      List<TagCandidate> candis = contextWrapper.getContext().getTagCandidates();
      // Only the first candidate is checked; later candidates never affect skipping.
      if (CollectionUtils.isEmpty(candis)) return true;
      if(isRGCReq(candis.get(0))) return true;
      return false;
   }

   /**
    * All three conditions must hold, so a candidate with coordinates plus an address or a brand is
    * not counted as an RGC request.
    */
   private boolean isRGCReq(TagCandidate tagCandi){
      return !tagCandi.isLatLonEmpty() && tagCandi.isAddressEmpty() && tagCandi.isBrandEmpty();
   }
}
