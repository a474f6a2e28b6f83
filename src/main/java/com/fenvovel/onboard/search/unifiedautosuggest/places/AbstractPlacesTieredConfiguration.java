/*
 * Builds the ordered lists of tiered command groups that drive place suggestions, and leaves the
 * choice of tiers per request to subclasses through getTiers, generateTiers and createTiers. Each
 * TieredSuggestionCommand is tagged with a component and a tier and holds recall commands in the
 * order they are added. The shared post-processing chain from addPostProcessCommands usually
 * follows them. getTierWithWordPredict uses the context's field-tagged prediction to choose
 * between predict-driven tiers and the default tier. isBrandCandidate checks the context's query
 * understanding for category or brand signals.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.Tier;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryTokenUnderstanding;
import com.fenvovel.onboard.search.unifiedautosuggest.TaggedHybridSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.TieredSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.places.factual.PlaceRankTieredSequentialSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.querypredict.FieldTaggedPredictResult;
import com.fenvovel.query.knowledge.cqu.DictBasedQueryUnderstanding;
import com.fenvovel.query.knowledge.cqu.UnifiedCandidateHelper;
import com.fenvovel.search.commons.types.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public abstract class AbstractPlacesTieredConfiguration {

    public abstract List<TieredSuggestionCommand> getTiers(
            RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper);

    protected abstract List<TieredSuggestionCommand> generateTiers(
            SuggestionRequest request,
            SuggestionContext context,
            SuggestionResponse response);

    protected abstract List<TieredSuggestionCommand> createTiers(
            SuggestionRequest request,
            SuggestionContext context);

    /**
     * Builds the TIER3 places group: word-gram local recall, then local and faraway tagged
     * sequential recall, then the shared post-processing.
     */
    public TieredSuggestionCommand getTaggedTier(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        TieredSuggestionCommand tierCommand = new TieredSuggestionCommand(Component.PLACES, Tier.TIER3);

        tierCommand.add(new LocalPlaceWordGramSuggestionCommand());
        tierCommand.add(new LocalTaggedPlaceSequentialSuggestionCommand());
        tierCommand.add(new FarawayTaggedPlaceSequentialSuggestionCommand());

        addPostProcessCommands(tierCommand);

        return tierCommand;
    }

    /**
     * Appends the shared post-processing chain in a fixed order: rule-based updates,
     * normalization, grouping by brand, by brand and city, and by brand, street and city, then
     * parent-child merging. A subclass that overrides this changes what runs after recall in every
     * tier built here, because all builders call it virtually.
     */
    protected void addPostProcessCommands(TieredSuggestionCommand tierCommand){
        tierCommand.add(new RuleBasedPlaceSuggestionUpdateCommand());

        tierCommand.add(new PlaceSuggestionNormalizer());

        tierCommand.add(new PlaceGroupingSuggestionCommand(Arrays.asList(com.fenvovel.onboard.commons.tag.Tag.BRAND)));
        tierCommand.add(new PlaceGroupingSuggestionCommand(Arrays.asList(com.fenvovel.onboard.commons.tag.Tag.BRAND, com.fenvovel.onboard.commons.tag.Tag.CITY)));
        tierCommand.add(new PlaceGroupingSuggestionCommand(Arrays.asList(com.fenvovel.onboard.commons.tag.Tag.BRAND, com.fenvovel.onboard.commons.tag.Tag.STREET, com.fenvovel.onboard.commons.tag.Tag.CITY)));
        // child chain place suggestion merge
        tierCommand.add(new PlaceParentChildMergeSuggestionCommand());
    }

    /**
     * Builds the HYBRID TIER4 group: a single tagged hybrid recall, followed by the same
     * post-processing as the places tiers.
     */
    public TieredSuggestionCommand getTaggedHybridTier(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        TieredSuggestionCommand tierCommand = new TieredSuggestionCommand(Component.HYBRID, Tier.TIER4);

        tierCommand.add(new TaggedHybridSuggestionCommand());

        addPostProcessCommands(tierCommand);

        return tierCommand;
    }

    /**
     * Builds a single TIER1 group that first identifies a partial query and prepares the geo
     * query. It then runs chain and category label recall and the SZM local place and global
     * landmark recalls, and adds no post-processing chain.
     */
    protected List<TieredSuggestionCommand> createSZMTiers() {
        List<TieredSuggestionCommand> tierCommands = new LinkedList<>();

        TieredSuggestionCommand tier1 = new TieredSuggestionCommand(Component.PLACES, Tier.TIER1);

        tier1.add(new PlacePartialQueryIdentifier());
        tier1.add(new PlaceGeoQueryPrepareCommand());
        tier1.add(new LocalChainLabelSuggestionCommand());
        tier1.add(new LocalCategoryLabelSuggestionCommand());
        tier1.add(new SZMLocalPlaceSuggestionCommand());
        tier1.add(new SZMGlobalLandmarkSuggestionCommand());

        tierCommands.add(tier1);

        return tierCommands;
    }

    /**
     * Returns two groups, TIER0 and TIER1. When the prediction tags a brand, category or top
     * brand, TIER0 runs predicted recall and TIER1 runs the post-predict recall. Otherwise TIER0
     * is an empty places group and TIER1 is the default tier. The context must carry a non-null
     * FieldTaggedPredictResult, since its methods are called without a check.
     */
    protected List<TieredSuggestionCommand> getTierWithWordPredict(SuggestionRequest request,
            SuggestionContext context) {
        List<TieredSuggestionCommand> tierCommands = new LinkedList<>();

        FieldTaggedPredictResult predictResult = context.getFieldTaggedPredictResult();
        boolean hasPredictResult = predictResult.hasTaggedQuery(com.fenvovel.query.knowledge.Tag.TagType.BRAND)
                || predictResult.hasTaggedQuery(com.fenvovel.query.knowledge.Tag.TagType.CATEGORY)
                || predictResult.hasTaggedQuery(com.fenvovel.query.knowledge.Tag.TagType.TOPBRAND);

        if (hasPredictResult) {
            tierCommands.add(getPredictTier(Tier.TIER0));
            tierCommands.add(getPostPredictTier(Tier.TIER1));
        } else {
            tierCommands.add(new TieredSuggestionCommand(Component.PLACES, Tier.TIER0));
            tierCommands.add(getDefaultTier(Tier.TIER1));
        }

        return tierCommands;
    }

    /**
     * Default recall order: labels and chain places come first, then preferred landmarks,
     * normalization and parent-child merging. The category, ranked sequential, prominent and local
     * place recalls follow, and the shared post-processing comes last, which runs normalization
     * and merging a second time.
     */
    protected TieredSuggestionCommand getDefaultTier(Tier tier) {
        TieredSuggestionCommand tierCommand = new TieredSuggestionCommand(Component.PLACES, tier);

        tierCommand.add(new LocalCategoryLabelSuggestionCommand());
        tierCommand.add(new LocalChainLabelSuggestionCommand());
        tierCommand.add(new LocalChainPlaceSuggestionCommand());
        tierCommand.add(new PreferredLandmarkSuggestionCommand());
        tierCommand.add(new PlaceSuggestionNormalizer());
        tierCommand.add(new PlaceParentChildMergeSuggestionCommand());
        // category suggestion
        tierCommand.add(new LocalCategoryPlaceSuggestionCommand());
        tierCommand.add(new PlaceRankTieredSequentialSuggestionCommand());
        tierCommand.add(new PreferredProminentPlaceSuggestionCommand());
        tierCommand.add(new LocalPlaceSuggestionCommand());

        addPostProcessCommands(tierCommand);

        return tierCommand;
    }

    /**
     * Starts with the same label and chain recalls as the default tier, but landmark, local and
     * prominent place recall use the predicted variants, and no normalization runs before the
     * shared post-processing.
     */
    protected TieredSuggestionCommand getPredictTier(Tier tier) {
        TieredSuggestionCommand tierCommand = new TieredSuggestionCommand(Component.PLACES, tier);

        tierCommand.add(new LocalCategoryLabelSuggestionCommand());
        tierCommand.add(new LocalChainLabelSuggestionCommand());
        tierCommand.add(new LocalChainPlaceSuggestionCommand());
        tierCommand.add(new PredictedLandmarkSuggestionCommand());
        tierCommand.add(new PredictedLocalPlaceSuggestionCommand());
        tierCommand.add(new LocalCategoryPlaceSuggestionCommand());
        tierCommand.add(new PredictedProminentPlaceSuggestionCommand());

        addPostProcessCommands(tierCommand);

        return tierCommand;
    }

    /**
     * Runs the non-predicted landmark, prominent and local recalls, with normalization and
     * merging, as the group placed after the one from getPredictTier.
     */
    protected TieredSuggestionCommand getPostPredictTier(Tier tier) {
        TieredSuggestionCommand tierCommand = new TieredSuggestionCommand(Component.PLACES, tier);

        tierCommand.add(new PreferredLandmarkSuggestionCommand());
        tierCommand.add(new PlaceSuggestionNormalizer());
        tierCommand.add(new PlaceParentChildMergeSuggestionCommand());
        tierCommand.add(new PreferredProminentPlaceSuggestionCommand());
        tierCommand.add(new LocalPlaceSuggestionCommand());

        addPostProcessCommands(tierCommand);

        return tierCommand;
    }

    /**
     * Puts all default recall in TIER0 and adds empty TIER1 and TIER2 places groups after it.
     */
    protected List<TieredSuggestionCommand> createDefaultTiers() {
        List<TieredSuggestionCommand> tierCommands = new LinkedList<>();

        tierCommands.add(getDefaultTier(Tier.TIER0));
        tierCommands.add(new TieredSuggestionCommand(Component.PLACES, Tier.TIER1));
        tierCommands.add(new TieredSuggestionCommand(Component.PLACES, Tier.TIER2));

        return tierCommands;
    }

    public List<TieredSuggestionCommand> createSpecificTiers(
            RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper
    ) {
        List<TieredSuggestionCommand> tiers = new ArrayList<>();

        LocalPlaceSuggestionCommand placeCommand = null;
        TieredSuggestionCommand commands = new TieredSuggestionCommand(Component.PLACES, Tier.TIER1);
        if (requestWrapper.getRequest().getFirstLine().equals("Dummy check")
                && SearchRuntime.getRegion() == Region.CN) {
            placeCommand = new LocalPlaceSuggestionCommand();
        }
        commands.add(placeCommand);
        tiers.add(commands);

        return tiers;
    }

    public List<TieredSuggestionCommand> createTiersFromConfig() {

        return null;
    }

    /**
     * Returns true as soon as a rewritten query token is a category. Otherwise it returns true
     * when the place query identifier holds any partial category or brand confidence, when no
     * dictionary understanding exists, or when UnifiedCandidateHelper reports all brand
     * candidates. The context's rewritten place query and place query identifier must be non-null.
     */
    public boolean isBrandCandidate(SuggestionRequest request, SuggestionContext context) {

        DictBasedQueryUnderstanding dictBasedQueryUnderstanding = context.getDictBasedQueryUnderstanding();
        List<QueryTokenUnderstanding> tokenUnderstandings = context.getPlaceRewritedQuery().getTokenUnderstandingList();

        if (tokenUnderstandings!=null) {
            for (QueryTokenUnderstanding tokenUnderstanding : tokenUnderstandings) {
                if (tokenUnderstanding.isCategory()) {
                    return  true;
                }
            }
        }

        List<?> categoryConfList = context.getPlaceQueryIdentifier().getPartialCategoryConfList();

        List<?> brandConfList = context.getPlaceQueryIdentifier().getPartialBrandConfList();

        // A null dictBasedQueryUnderstanding counts as a brand candidate, and because the null
        // test comes first, containsAllBrandCandidate is never called with null.
        return CollectionUtils.isNotEmpty(categoryConfList) || CollectionUtils.isNotEmpty(brandConfList) ||
            dictBasedQueryUnderstanding==null || UnifiedCandidateHelper.containsAllBrandCandidate(dictBasedQueryUnderstanding);
    }

}
