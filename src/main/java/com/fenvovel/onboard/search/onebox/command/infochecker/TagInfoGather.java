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

/**
 * This command gathers basic tag-oriented information by running its sub commands (currently the tag truncater).
 * It is skipped when there are no candidates or the request is a reverse geocoding one.
 *
 * 
 */
public class TagInfoGather extends CompoundCommand<OneboxRequest, OneboxContext, OneboxResponse>
{
    public TagInfoGather()
    {
        // The sub commands are built once for each instance. Only TagTruncater runs.
        super(createCommands());
    }

    private static List<SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>> createCommands()
    {
        List<SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>> commands = new ArrayList<>();
        commands.add(new TagTruncater());
        return commands;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
                    ResponseWrapper<OneboxResponse> responseWrapper){    
        List<TagCandidate> tagCandidates = contextWrapper.getContext().getTagCandidates();
        // CollectionUtils.isEmpty treats null as empty, so a null or empty list skips the whole
        // group.
        if(CollectionUtils.isEmpty(tagCandidates)){
            return true;
        }
        // Only the first candidate decides. If it is a reverse geocoding candidate, truncation is
        // skipped even when later candidates have addresses.
        if(isRGCReq(tagCandidates.get(0))){
            return true;
        }
        return false;
    }
    
    /**
     * Whether the candidate stands for a reverse geocoding request: it has a lat/lon but neither an address nor a
     * brand.
     * 
     * @param candidates
     * @return
     */
    private boolean isRGCReq(TagCandidate candidates){
        // A lat/lon with no address and no brand counts as reverse geocoding.
        return !candidates.isLatLonEmpty() && candidates.isAddressEmpty() && candidates.isBrandEmpty();
    }
}
