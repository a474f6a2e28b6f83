/*
 * Builds the ordered list of geocoder suggestion tiers for one request and picks the suggestion
 * commands that go into each tier. getTiers unwraps the request, context and response and passes
 * them to generateTiers. If tiersFromConfig is set, generateTiers uses createTiersFromConfig;
 * otherwise createTiers builds the tiers. createTiers always returns exactly three tiers, TIER0,
 * TIER1 and TIER2 in that order, even when a tier holds no commands. The commands chosen depend on
 * the personalization flag, on whether word prediction produced candidates, and on the admin types
 * and street candidates found by dictionary-based query understanding.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.Tier;
import com.fenvovel.onboard.search.unifiedautosuggest.TieredSuggestionCommand;
import com.fenvovel.query.knowledge.cqu.DictBasedQueryUnderstanding;
import com.fenvovel.query.knowledge.cqu.UnifiedCandidateHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class GeocodingTieredConfigurationByDefault extends AbstractGeocodingTieredConfiguration {

    /**
     * When this is non-null, generateTiers returns the configured tiers and ignores the request
     * and context completely.
     */
    private AbstractGeocodingTieredConfiguration tiersFromConfig;

    @Override
    public List<TieredSuggestionCommand> getTiers(RequestWrapper<SuggestionRequest> requestWrapper,
                                                  ContextWrapper<SuggestionContext> contextWrapper,
                                                  ResponseWrapper<SuggestionResponse> responseWrapper) {
        // The response is passed along, but neither branch of generateTiers uses it.
        return generateTiers(requestWrapper.getRequest(), contextWrapper.getContext(), responseWrapper.getResponse());
    }

    @Override
    public List<TieredSuggestionCommand> generateTiers(SuggestionRequest request, SuggestionContext context, SuggestionResponse response) {
        // The configured tiers win over the per-request logic in createTiers.
        if (tiersFromConfig != null) {
            return createTiersFromConfig();
        }

        return createTiers(request, context);
    }


    @Override
    public List<TieredSuggestionCommand> createTiers(SuggestionRequest request, SuggestionContext context) {

        List<TieredSuggestionCommand> tiers = new ArrayList<>();

        DictBasedQueryUnderstanding dictBasedQueryUnderstanding = context.getDictBasedQueryUnderstanding();
        // This list is computed once and reused by the admin command in tier 0 and by tier 2.
        List simpleAdminTypes = UnifiedCandidateHelper.getSimpleAdminCandidateType(request, dictBasedQueryUnderstanding);
        // Tier 0
        TieredSuggestionCommand tier0 = new TieredSuggestionCommand(Component.GEOCODER, Tier.TIER0);

        // The personalization command is added before any other, so it comes first in tier 0.
        if (request.isEnablePersonalization()) {
            tier0.add(new P13NAddressSuggestionCommand());
        }

        // Predicted candidates replace the admin, street and zip commands in tier 0. The same
        // check runs again for tier 1 with the same arguments.
        if (hasCandidatesFromWordPrecition(request, context)) {
            addTier0PredictedCommand(tier0);
        } else {

            // With no query understanding, the admin command is added whatever simpleAdminTypes
            // holds. With understanding present, it is added only if admin types were found.
            if (dictBasedQueryUnderstanding != null || CollectionUtils.isNotEmpty(simpleAdminTypes)) {
                addTier0AdminCommand(tier0, simpleAdminTypes);
            }

            // Street commands are added when there is no query understanding to rule them out, or
            // when every candidate is a street. For example, an understanding with one admin
            // candidate and no street candidate skips this, but the zip command below is still
            // added.
            if (dictBasedQueryUnderstanding == null || UnifiedCandidateHelper.containsAllStreetCandidate(dictBasedQueryUnderstanding)) {
                addTier0StreetCommand(tier0);
            }

            // The zip command is added to every tier 0 that is not built from predictions.
            tier0.add(new TaggedZipSuggestionCommand());
        }

        tiers.add(tier0);

        // Tier 1
        TieredSuggestionCommand tier1 = new TieredSuggestionCommand(Component.GEOCODER, Tier.TIER1);

        if (hasCandidatesFromWordPrecition(request, context)) {

            addPostCommandForPredictTier1(tier1, request, context);
        } else {

            // This uses the same street condition as tier 0, so the door-level street search
            // appears only where the street command ran.
            if (dictBasedQueryUnderstanding == null || UnifiedCandidateHelper.containsAllStreetCandidate(dictBasedQueryUnderstanding)) {
                tier1.add(new TaggedStreetDoorSequentialSuggestionCommand());
            }

            // The cross-street command is always added in the non-predicted branch; no
            // cross-street check is made here.
            tier1.add(new CrossStreetSuggestionCommand());
        }
        tiers.add(tier1);

        // Tier 2
        TieredSuggestionCommand tier2 = new TieredSuggestionCommand(Component.GEOCODER, Tier.TIER2);
        // This re-runs the sequential admin search with false only when admin types exist.
        // Otherwise the empty tier 2 is still appended.
        if (CollectionUtils.isNotEmpty(simpleAdminTypes)) {
            tier2.add(new SimpleAdminSequentialSuggestionCommand(simpleAdminTypes, false));
        }
        tiers.add(tier2);

        return tiers;
    }

}
