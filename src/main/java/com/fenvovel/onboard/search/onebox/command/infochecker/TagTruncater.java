/*
 * Shortens the context's candidate list when it has more than three entries. It keeps the first
 * three, plus one more for each of those three whose name list holds the query text under an exact
 * admin tag.
 */
package com.fenvovel.onboard.search.onebox.command.infochecker;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Truncates the tag candidates to the first few, keeping one more for each of those first candidates that is a single
 * admin matching the whole query.
 *
 * 
 */
public class TagTruncater extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse>
{
    /**
     * Base number of candidates kept, and also the number of leading candidates inspected, so at
     * most six remain.
     */
    private static final int TotalTags = 3;
    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
                    ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException
    {
        OneboxContext context = contextWrapper.getContext();
        List<TagCandidate> tagCandidates = context.getTagCandidates();
        String query = requestWrapper.getRequest().getQuery();
        
        // Returns early on a null or empty list; lists of three or fewer entries are also left
        // untouched.
        if(CollectionUtils.isEmpty(tagCandidates)){
            return;
        }
        if(tagCandidates.size() > TotalTags){
            int totalCands = TotalTags;
            for(int i=0;i<TotalTags;i++){
                if(isSingleAdminCandidate(query, tagCandidates.get(i))){
                    totalCands ++;
                }
            }
            // For eight candidates with one match among the first three, totalCands is 4 and four
            // remain; with five candidates and all three matching, 6 is capped by min to 5. The
            // new list is a subList view over the old one.
            context.setTagCandidates(tagCandidates.subList(0, Math.min(totalCands, tagCandidates.size())));
        }
    }
    
    private boolean isSingleAdminCandidate(String query,TagCandidate candidate){
        List<String> names = candidate.getName();
        List<String> tags = candidate.getTag();
        
        int len=Math.min(names.size(), tags.size());
        for(int i=0; i< len; i++){
            if(names.get(i).equalsIgnoreCase(query)){
                // Names are compared ignoring case, over the shorter of the two lists. An
                // exception from Tag.valueOf is swallowed, so an unrecognised tag counts as no
                // match.
                try{
                    Tag tag = Tag.valueOf(tags.get(i));
                    if(tag != null && OneboxTagHelper.isExactAdminTag(tag)){
                        return true;
                    }
                }catch(Exception e){
                    //do nothing when no such tag.
                }
            }
        }
        return false;
    }
}
