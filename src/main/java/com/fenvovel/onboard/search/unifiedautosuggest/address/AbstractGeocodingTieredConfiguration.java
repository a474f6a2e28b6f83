/*
 * Base for geocoding tier setups that build ordered lists of TieredSuggestionCommand for the
 * GEOCODER component. Subclasses supply the tier lists through three abstract methods. This class
 * offers builders for a tagged tier (TIER3), a fuzzy tier (TIER4), a predict tier and a
 * post-predict tier, plus static helpers that add the same command groups to a tier that already
 * exists. The post-predict builders read the DictBasedQueryUnderstanding from the context, so
 * query parsing must already have stored it for the conditional groups to apply.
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
import com.fenvovel.onboard.search.unifiedautosuggest.address.fuzzy.FuzzyDoorStreetSuggestionCommand;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.cqu.DictBasedQueryUnderstanding;
import com.fenvovel.query.knowledge.cqu.UnifiedCandidateHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public abstract class AbstractGeocodingTieredConfiguration {

    //create tiers with priority
    public abstract List<TieredSuggestionCommand> getTiers(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                                                           ResponseWrapper<SuggestionResponse> responseWrapper);

    public abstract List<TieredSuggestionCommand> generateTiers(SuggestionRequest suggestionRequest, SuggestionContext suggestionContext,
                                                                SuggestionResponse suggestionResponse);

    public abstract List<TieredSuggestionCommand> createTiers(SuggestionRequest request, SuggestionContext context);

    /**
     * CityCountrySuggestionCommand is always added. The field-tagged street command is added only
     * when the context holds a parsed query understanding.
     */
    public TieredSuggestionCommand getTaggedTier(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                                                 ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionContext context = contextWrapper.getContext();
        TieredSuggestionCommand tier = new TieredSuggestionCommand(Component.GEOCODER, Tier.TIER3);
        tier.add(new CityCountrySuggestionCommand());
        if (context.getDictBasedQueryUnderstanding() != null) {
            tier.add(new FieldTaggedStreetSequentialSuggestionCommand());
        }
        return tier;
    }

    /**
     * A single-command TIER4 tier, built the same way whatever the request.
     */
    public TieredSuggestionCommand getFuzzyTier(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                                                ResponseWrapper<SuggestionResponse> responseWrapper) {

        TieredSuggestionCommand tier = new TieredSuggestionCommand(Component.GEOCODER, Tier.TIER4);
        tier.add(new FuzzyDoorStreetSuggestionCommand());
        return tier;
    }

    //predict tier (tier0) followed by the post-predict tier (tier1)
    protected List<TieredSuggestionCommand> getTierWithWordPredict(SuggestionRequest request, SuggestionContext suggestionContext) {
        // Fixed order of two tiers: the predict tier at TIER0 first, then the post-predict tier at
        // TIER1.
        List<TieredSuggestionCommand> commandList = new LinkedList<>();
        commandList.add(getPredictTier(Tier.TIER0));
        commandList.add(getPostPredictTier(Tier.TIER1, request, suggestionContext));
        return commandList;
    }

    /**
     * add suggestion command in tier0
     *
     * @param tier
     */
    protected static void addTier0PredictedCommand(TieredSuggestionCommand tier) {
        // Adds the same five commands, in the same order, as getPredictTier, but onto a tier the
        // caller already created.
        tier.add(new PredictedStreetSuggestionCommand());
        tier.add(new PredictedTopAdminSuggestionCommand());
        tier.add(new PredictedAdminSuggestionCommand());//just admin for predict
        tier.add(new SimpleTaggedLocalDoorSequentialSuggestionCommand());
        tier.add(new TaggedZipSuggestionCommand());
    }

    //add admin command in tier0
    protected static void addTier0AdminCommand(TieredSuggestionCommand tier, List<Tag.TagType> commonTagTypes) {
        // Command order is TopAdmin(true), sequential admin, then TopAdmin(false), matching the
        // admin group in the post-predict builders.
        tier.add(new TopAdminSuggestionCommand(commonTagTypes, true));
        tier.add(new SimpleAdminSequentialSuggestionCommand(commonTagTypes, true));
        tier.add(new TopAdminSuggestionCommand(commonTagTypes, false));
    }

    //add street command in tier0
    protected static void addTier0StreetCommand(TieredSuggestionCommand tier) {
        // Adds the first two commands of the post-predict street group, without the tagged
        // street-door command.
        tier.add(new PreferredStreetSuggestionCommand());
        tier.add(new SimpleTaggedLocalDoorSequentialSuggestionCommand());
    }

    /**
     * build the tier holding the predicted suggestion commands
     *
     * @param tier
     * @return
     */
    protected TieredSuggestionCommand getPredictTier(Tier tier) {
        // The tier is always built for GEOCODER, whatever Tier value is passed.
        TieredSuggestionCommand tierCommand = new TieredSuggestionCommand(Component.GEOCODER, tier);

        tierCommand.add(new PredictedStreetSuggestionCommand());
        tierCommand.add(new PredictedTopAdminSuggestionCommand());
        tierCommand.add(new PredictedAdminSuggestionCommand());//just admin for predict
        tierCommand.add(new SimpleTaggedLocalDoorSequentialSuggestionCommand());
        tierCommand.add(new TaggedZipSuggestionCommand());//predict with zip

        return tierCommand;
    }

    /**
     * add suggestion command in tier1
     *
     * @param tier
     * @param request
     * @param context
     */
    protected static void addPostCommandForPredictTier1(TieredSuggestionCommand tier, SuggestionRequest request, SuggestionContext context) {
        // Adds the same commands to an existing tier as getPostPredictTier places in a new one;
        // changes to either should be mirrored in the other.
        DictBasedQueryUnderstanding dictBasedQueryUnderstanding = context.getDictBasedQueryUnderstanding();
        // Computed even when the understanding is null; the result is passed unchanged to the
        // admin commands.
        List<Tag.TagType> commonTagTypes = UnifiedCandidateHelper.getSimpleAdminCandidateType(request, dictBasedQueryUnderstanding);
        // With no understanding, the admin group is always added. With an understanding but an
        // empty type list, it is skipped. With a non-empty list, for example one admin type, all
        // three commands are added.
        if (null == dictBasedQueryUnderstanding || CollectionUtils.isNotEmpty(commonTagTypes)) {
            tier.add(new TopAdminSuggestionCommand(commonTagTypes, true));
            tier.add(new SimpleAdminSequentialSuggestionCommand(commonTagTypes, true));
            tier.add(new TopAdminSuggestionCommand(commonTagTypes, false));
        }

        // The street group is added when there is no understanding, or when UnifiedCandidateHelper
        // reports all candidates as street candidates.
        if (null == dictBasedQueryUnderstanding || UnifiedCandidateHelper.containsAllStreetCandidate(dictBasedQueryUnderstanding)) {
            tier.add(new PreferredStreetSuggestionCommand());
            tier.add(new SimpleTaggedLocalDoorSequentialSuggestionCommand());
            tier.add(new TaggedStreetDoorSequentialSuggestionCommand());
        }
        // Cross-street is added in every case and always comes last.
        tier.add(new CrossStreetSuggestionCommand());
    }

    /**
     * Same conditional logic as addPostCommandForPredictTier1, but it creates and returns a new
     * GEOCODER tier at the given level.
     */
    protected TieredSuggestionCommand getPostPredictTier(Tier tier, SuggestionRequest request, SuggestionContext context) {
        TieredSuggestionCommand tierCommand = new TieredSuggestionCommand(Component.GEOCODER, tier);
        DictBasedQueryUnderstanding dictBasedQueryUnderstanding = context.getDictBasedQueryUnderstanding();
        List<Tag.TagType> commonTagTypes = UnifiedCandidateHelper.getSimpleAdminCandidateType(request, dictBasedQueryUnderstanding);
        if (null == dictBasedQueryUnderstanding || CollectionUtils.isNotEmpty(commonTagTypes)) {
            tierCommand.add(new TopAdminSuggestionCommand(commonTagTypes, true));
            tierCommand.add(new SimpleAdminSequentialSuggestionCommand(commonTagTypes, true));
            tierCommand.add(new TopAdminSuggestionCommand(commonTagTypes, false));
        }

        if (null == dictBasedQueryUnderstanding || UnifiedCandidateHelper.containsAllStreetCandidate(dictBasedQueryUnderstanding)) {
            tierCommand.add(new PreferredStreetSuggestionCommand());
            tierCommand.add(new SimpleTaggedLocalDoorSequentialSuggestionCommand());
            tierCommand.add(new TaggedStreetDoorSequentialSuggestionCommand());
        }
        tierCommand.add(new CrossStreetSuggestionCommand());

        return tierCommand;
    }

    /**
     * True only when the context holds a prediction result whose tagged-query list is non-empty.
     * The null result that QueryPredictCommand stores when prediction is off gives false.
     */
    protected static boolean hasCandidatesFromWordPrecition(SuggestionRequest suggestionRequest, SuggestionContext suggestionContext) {
        return suggestionContext.getFieldTaggedPredictResult() != null
                && CollectionUtils.isNotEmpty(suggestionContext.getFieldTaggedPredictResult().getPredictTagQuery());
    }

    //no tiers from config by default
    protected List<TieredSuggestionCommand> createTiersFromConfig() {
        // Returns null rather than an empty list, so callers must null-check.
        return null;
    }

    //create new tiers with request and context
    protected List<TieredSuggestionCommand> createSpecificTiers(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
                                                                ResponseWrapper<SuggestionResponse> responseWrapper) {
        // Returns a single TIER1 tier with no commands. Executing it only registers the tier and
        // collects candidates already present in the context.
        List<TieredSuggestionCommand> tiers = new ArrayList<>();
        tiers.add(new TieredSuggestionCommand(Component.GEOCODER, Tier.TIER1));

        return tiers;
    }
}
