/*
 * Gives a second way to lay out the geocoder tiers; it always builds them from the request and
 * never looks at the configured tiers. If field tagging produced predicted tag queries,
 * getTierWithWordPredict supplies the leading tiers. Otherwise tier 0 and tier 1 are built here
 * from admin types, street candidates and the zip command. Tier 2 is appended in both cases.
 * Unlike the default layout, it adds no personalization command, adds admin searches as
 * top/sequential pairs, and adds cross-street only for cross-street searches.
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

public class GeocodingTieredConfigurationByPattern extends GeocodingTieredConfigurationByDefault {

    @Override
    public List<TieredSuggestionCommand> getTiers(RequestWrapper<SuggestionRequest> requestWrapper,
                                                  ContextWrapper<SuggestionContext> contextWrapper,
                                                  ResponseWrapper<SuggestionResponse> responseWrapper) {
        // This unwraps the request, context and response exactly as the parent does, so an
        // override of generateTiers below takes effect through getTiers.
        return generateTiers(requestWrapper.getRequest(), contextWrapper.getContext(), responseWrapper.getResponse());
    }

    @Override
    public List<TieredSuggestionCommand> generateTiers(SuggestionRequest request, SuggestionContext context, SuggestionResponse response) {
        // This skips the parent's tiersFromConfig check, and the response is not used.
        return createTiers(request, context);
    }

    @Override
    public List<TieredSuggestionCommand> createTiers(SuggestionRequest request, SuggestionContext context) {

        List<TieredSuggestionCommand> tiers = new ArrayList<>();

        DictBasedQueryUnderstanding dictBasedQueryUnderstanding = context.getDictBasedQueryUnderstanding();
        List simpleAdminTypes = UnifiedCandidateHelper.getSimpleAdminCandidateType(request, dictBasedQueryUnderstanding);

        // The null check must come before getPredictTagQuery. An empty predict list falls through
        // to the hand-built tiers.
        if (context.getFieldTaggedPredictResult() != null && CollectionUtils.isNotEmpty(context.getFieldTaggedPredictResult().getPredictTagQuery())) {
            // addAll keeps the tiers in the order and count returned by the helper.
            tiers.addAll(getTierWithWordPredict(request, context));
        } else {

            // Tier 0
            TieredSuggestionCommand tier0 = new TieredSuggestionCommand(Component.GEOCODER, Tier.TIER0);

            // With query understanding present but no admin types, none of the four admin commands
            // are added. With no understanding at all, they are added with whatever list the
            // helper returned.
            if (dictBasedQueryUnderstanding == null || CollectionUtils.isNotEmpty(simpleAdminTypes)) {
                // The commands go in this order: top admin, then sequential admin, both with true,
                // then the same pair with false.
                tier0.add(new TopAdminSuggestionCommand(simpleAdminTypes, true));
                tier0.add(new SimpleAdminSequentialSuggestionCommand(simpleAdminTypes, true));
                tier0.add(new TopAdminSuggestionCommand(simpleAdminTypes, false));
                tier0.add(new SimpleAdminSequentialSuggestionCommand(simpleAdminTypes, false));
            }

            // Street and local-door commands need either no understanding or every candidate being
            // a street.
            if (dictBasedQueryUnderstanding == null || UnifiedCandidateHelper.containsAllStreetCandidate(dictBasedQueryUnderstanding)) {
                tier0.add(new PreferredStreetSuggestionCommand());
                tier0.add(new SimpleTaggedLocalDoorSequentialSuggestionCommand());
            }

            // The zip command is added to every non-predicted tier 0.
            tier0.add(new TaggedZipSuggestionCommand());
            tiers.add(tier0);

            // Tier 1
            TieredSuggestionCommand tier1 = new TieredSuggestionCommand(Component.GEOCODER, Tier.TIER1);

            // This uses the same street condition as tier 0.
            if (dictBasedQueryUnderstanding == null || UnifiedCandidateHelper.containsAllStreetCandidate(dictBasedQueryUnderstanding)) {
                tier1.add(new TaggedStreetDoorSequentialSuggestionCommand());
            }

            // Assumes the context holds an analyzed-candidates result; a null result would throw
            // here.
            if (context.getUnifiedCandidatesAnalyzedResult().isXStreetSearch())
                tier1.add(new CrossStreetSuggestionCommand());
            tiers.add(tier1);
        }


        // Tier 2
        TieredSuggestionCommand tier2 = new TieredSuggestionCommand(Component.GEOCODER, Tier.TIER2);
        // Tier 2 is built after either branch, so it always comes last.
        if (CollectionUtils.isNotEmpty(simpleAdminTypes)) {
            tier2.add(new SimpleAdminSequentialSuggestionCommand(simpleAdminTypes, false));
        }
        tiers.add(tier2);

        return tiers;

    }

}
