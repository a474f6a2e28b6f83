/*
 * Matches a result that carries nothing usable: no suggestions, no valid address response in its
 * geocoder wrapper and no valid POI response in its place wrapper. The last two judgments defer to
 * ExactPreferredUtils.
 */
package com.fenvovel.onboard.search.onebox.command.strategy.condition.post;

import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.onebox.command.strategy.Result;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class InvalidResult<T extends TagCandidate> extends ResultFilterCondition<T>
{
    
    @Override
    protected boolean isSatisfied(List<Result> list, int index)
    {
        Result result = list.get(index);
        // Each check returns early, so any one valid source keeps the result. A return of true
        // means all three sources were rejected.
        if(isValidSuggestionResp(result.getSuggestions()))
        {
            return false;
        }
        if(ExactPreferredUtils.isValidAddressResp(result.getGeocoderResponseWrapper()))
        {
            return false;
        }
        if(ExactPreferredUtils.isValidPOIResp(result.getPlaceResponseWrapper()))
        {
            return false;
        }
        return true;
    }

    /**
     * CollectionUtils treats a null list as empty, so both null and empty count as invalid.
     */
    private boolean isValidSuggestionResp(List<Suggestion> suggestionList) {
        return CollectionUtils.isNotEmpty(suggestionList);
    }
}
