/*
 * Runs paired places and geocoding tiers in order until one pair produces suggestions, then
 * appends that pair's output to the context's suggestions. Both tier lists come from their
 * configurations for the current request, tiers are paired by index, and runTier merges each
 * pair's grouped candidates into one flat list. Later tiers run only when every earlier pair came
 * back empty.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.unifiedautosuggest.TieredSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.address.GeocodingTieredConfiguration;
import com.fenvovel.onboard.search.unifiedautosuggest.places.PlacesTieredConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class RunTierCommand extends AbstractCacheableCommand {

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        List<TieredSuggestionCommand> placeTiers =
                PlacesTieredConfiguration.getTiers(requestWrapper, contextWrapper, responseWrapper)
                        .getTiers();
        List<TieredSuggestionCommand> geocodingTiers =
                GeocodingTieredConfiguration.getTiers(requestWrapper, contextWrapper,
                        responseWrapper).getTiers();

        int placesTierCount = placeTiers.size();
        int geocodingTieredCount = geocodingTiers.size();

        // Only as many pairs as the shorter list holds are run; with three places tiers and two
        // geocoding tiers, the third places tier is never reached.
        int tierCount = geocodingTieredCount < placesTierCount ? geocodingTieredCount : placesTierCount;
        // Suggestions already in the context stay ahead of the tier output; an existing list is
        // extended in place, otherwise a new list is started and stored below.
        List<Suggestion> suggestions = contextWrapper.getContext().getSuggestions() == null ? new ArrayList<Suggestion>(): contextWrapper.getContext().getSuggestions();
        // Stop at the first tier that yields any suggestions
        for (int i = 0; i < tierCount; i++) {
            List<Suggestion> tierSuggestions = runTier(requestWrapper, contextWrapper, responseWrapper, placeTiers.get(i), geocodingTiers.get(i));
            if (CollectionUtils.isNotEmpty(tierSuggestions)) {
                suggestions.addAll(tierSuggestions);
                break;
            }
        }

        // Stored even when no tier yields anything, so the context then holds the prior
        // suggestions or an empty list rather than null.
        contextWrapper.getContext().setSuggestions(suggestions);
    }
    
    /**
     * Both commands of the pair run even if the places command already found candidates; places
     * suggestions are listed before geocoding ones, each in group order.
     */
    private List<Suggestion> runTier(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper, TieredSuggestionCommand placesCommand, TieredSuggestionCommand geoCodingCommand) throws SearchFlowException{
        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        
        SuggestionCandidates placeCandidates = placesCommand.generateSuggestions(requestWrapper, contextWrapper, responseWrapper);
        SuggestionCandidates geoCodingCandidates = geoCodingCommand.generateSuggestions(requestWrapper, contextWrapper, responseWrapper);
        
        for (SuggestionGroup group : placeCandidates.getGroups()) {
            suggestions.addAll(group.getSuggestions());
        }
        
        for (SuggestionGroup group : geoCodingCandidates.getGroups()) {
            suggestions.addAll(group.getSuggestions());
        }
        
        return suggestions;
    }

    /**
     * Returns false whatever the request, context or response hold.
     */
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) {
        return false;
    }

}
