/*
 * Runs the place and geocoding tier commands in a fixed escalation order and appends their
 * suggestions to the context's suggestion list. Tiers 1 to 3 each pair a place command with a
 * geocoding command and stop escalating once the first-tier threshold is reached. After that,
 * reverse hybrid, reverse fallback hybrid and fuzzy passes run only while results are still
 * missing or judged not good enough. Every pass appends to one shared list, and the later checks
 * read that list through the context, so results from earlier passes and earlier commands count
 * toward each decision.
 */
package com.fenvovel.onboard.onebox.unifiedautosuggest;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.unifiedautosuggest.TieredSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.address.AbstractGeocodingTieredConfiguration;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionCommandPolicyHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.config.TierCommandConfig;
import com.fenvovel.onboard.search.unifiedautosuggest.places.AbstractPlacesTieredConfiguration;
import com.fenvovel.onboard.search.unifiedautosuggest.places.TieredConfigurationFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The unified auto suggestion flow supports multi-tiering: Tier 1/2/... search, fuzzy search,
 * reverse hybrid search, and reverse fallback hybrid search.
 *
 */
public class RunTierCommand extends AbstractCacheableCommand {

    /**
     * Cacheable tier command main logic.
     */
    @Override
    protected void doExecute(
            RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        
        // Both tier configurations are picked by the request locale, and each supplies its own
        // tier commands and special tagged or fuzzy tiers.
        AbstractPlacesTieredConfiguration placeTierConfig = TieredConfigurationFactory
                .getTieredPlaceConfig(request.getLocale());
        AbstractGeocodingTieredConfiguration geocodingTierConfig = TieredConfigurationFactory
                .getTieredGeocodingConfig(request.getLocale());
        
        // Indices 0, 1 and 2 are read from both lists below, so each configuration must return at
        // least three tier commands or a get call fails.
        List<TieredSuggestionCommand> placeCommands = placeTierConfig.getTiers(requestWrapper,
                contextWrapper, responseWrapper);
        List<TieredSuggestionCommand> geocodingCommands = geocodingTierConfig.getTiers(
                requestWrapper, contextWrapper, responseWrapper);
        
        // Any suggestions already placed in the context by earlier commands are kept and appended
        // to, so they also count toward the tier thresholds below.
        List<Suggestion> suggestions = null == context.getSuggestions() ? new ArrayList<Suggestion>()
                : context.getSuggestions();
        List<Suggestion> suggestionsTier = null;

        // Tier 1:
        suggestionsTier = runTier(requestWrapper, contextWrapper, responseWrapper, placeCommands.get(0), geocodingCommands.get(0));
        // runTier always returns a new list, so this check only skips appending when that list is
        // empty.
        if (CollectionUtils.isNotEmpty(suggestionsTier)) {
            suggestions.addAll(suggestionsTier);
        }

        // Tier 2:
        if (CollectionUtils.isEmpty(suggestions)
                || suggestions.size() < TierCommandConfig.getFirstTierEnoughNumber()) {
            suggestionsTier = runTier(requestWrapper, contextWrapper, responseWrapper, placeCommands.get(1), geocodingCommands.get(1));
            if (CollectionUtils.isNotEmpty(suggestionsTier)) {
                suggestions.addAll(suggestionsTier);
            }
        }

        // Tier 3:
        if (CollectionUtils.isEmpty(suggestions)
                || suggestions.size() < TierCommandConfig.getFirstTierEnoughNumber()) {
            suggestionsTier = runTier(requestWrapper, contextWrapper, responseWrapper, placeCommands.get(2), geocodingCommands.get(2));
            if (CollectionUtils.isNotEmpty(suggestionsTier)) {
                suggestions.addAll(suggestionsTier);
            }
        }

        // Reverse hybrid:
        context.setSuggestions(suggestions);
        // hasGoodResults is true when a geocoder result is present or the count meets the general
        // tier threshold, which is read separately from the first-tier threshold used above.
        if (CollectionUtils.isEmpty(suggestions) || !hasGoodResults(request, context)) {
            // hasGoodResults reads the context, not this local list. The context holds this same
            // list from here on. Geocoding results are added before place results here.
            suggestionsTier = runTier(requestWrapper, contextWrapper, responseWrapper,
                    geocodingTierConfig.getTaggedTier(requestWrapper, contextWrapper, responseWrapper));
            if (CollectionUtils.isNotEmpty(suggestionsTier)) {
                suggestions.addAll(suggestionsTier);
            }

            suggestionsTier = runTier(requestWrapper, contextWrapper, responseWrapper,
                    placeTierConfig.getTaggedTier(requestWrapper, contextWrapper, responseWrapper));
            if (CollectionUtils.isNotEmpty(suggestionsTier)) {
                suggestions.addAll(suggestionsTier);
            }
        }

        // Reverse fallback hybrid:
        if (CollectionUtils.isEmpty(suggestions) || !hasGoodResults(request, context)) {
            // hasGoodResults is checked again here because the reverse hybrid pass may have
            // appended to the same list the context holds.
            suggestionsTier = runTier(requestWrapper, contextWrapper, responseWrapper,
                    placeTierConfig.getTaggedHybridTier(requestWrapper, contextWrapper, responseWrapper));
            if (CollectionUtils.isNotEmpty(suggestionsTier)) {
                suggestions.addAll(suggestionsTier);
            }
        }

        // Fuzzy search:
        if (CollectionUtils.isEmpty(suggestions) && request.isCloudMode()) {
            // Fuzzy search runs only when every earlier pass produced nothing and the request is
            // in cloud mode.
            suggestionsTier = runTier(requestWrapper, contextWrapper, responseWrapper,
                    geocodingTierConfig.getFuzzyTier(requestWrapper, contextWrapper, responseWrapper));
            if (CollectionUtils.isNotEmpty(suggestionsTier)) {
                suggestions.addAll(suggestionsTier);
            }
        }
        
        // The context already holds this list since the reverse hybrid step, so this leaves it in
        // place as the final accumulated result.
        context.setSuggestions(suggestions);
    }

    /**
     * Running place command and geocoding command for a tier.
     */
    private List<Suggestion> runTier(
            RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper,
            final TieredSuggestionCommand placeCommand,
            final TieredSuggestionCommand geocodingCommand)
            throws SearchFlowException {
        // Place results come first in the combined list, followed by geocoding results, and that
        // order is kept in the context.
        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        
        suggestions.addAll(runTier(requestWrapper, contextWrapper, responseWrapper, placeCommand));
        suggestions.addAll(runTier(requestWrapper, contextWrapper, responseWrapper, geocodingCommand));
        
        return suggestions;
    }

    /**
     * Running a single tiered suggestion command
     */
    private List<Suggestion> runTier(
            RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper, final TieredSuggestionCommand command)
            throws SearchFlowException {
        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        
        // The command's candidate groups are flattened in group order, and each group's own
        // suggestion order is kept.
        SuggestionCandidates response = command.generateSuggestions(requestWrapper, contextWrapper, responseWrapper);
        for (SuggestionGroup group : response.getGroups()) {
            suggestions.addAll(group.getSuggestions());
        }
        
        return suggestions;
    }

    protected boolean isSkipSearch(
            RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) {
        // Always returns false, so this command reports that its search is never skipped.
        return false;
    }

    /**
     * Assess if search has enough good results
     * 
     */
    public boolean hasGoodResults(SuggestionRequest request, SuggestionContext context) {
        // A single geocoder result is enough to count as good, whatever the total count is;
        // otherwise the count must meet the tier-enough threshold.
        if (SuggestionCommandPolicyHelper.containsResult(context, Component.GEOCODER)) {
            return true;
        } else if (SuggestionCommandPolicyHelper.hasEnoughResult(request, context,
                TierCommandConfig.getTierEnoughNumber())) {
            return true;
        }
        return false;
    }
    
}
