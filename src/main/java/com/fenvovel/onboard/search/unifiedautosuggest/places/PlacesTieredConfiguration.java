/*
 * Supplies the ordered tier lists of place suggestion commands for an autosuggest request. Two
 * configurations are built once when the class loads: one for SZM searches with a single tier, and
 * a default one with three tiers. Every call to the static getTiers returns one of these shared
 * instances rather than building a new one. The choice depends only on the languages in the
 * suggestion context, unless the static tiersFromConfig is set, in which case it wins for every
 * request.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.commands.QueryExpansionSuggestionCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.Tier;
import com.fenvovel.onboard.search.unifiedautosuggest.TieredSuggestionCommand;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.commons.types.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class PlacesTieredConfiguration
{
    /**
     * Starts as an empty ArrayList, but both constructors replace it, so the list a caller sees is
     * the one the constructor received or built.
     */
    protected List<TieredSuggestionCommand> listOfTiers = new ArrayList<TieredSuggestionCommand>();

    /**
     * Built once during class initialisation and shared by all requests, so any change a caller
     * makes to its tier list is seen by every later request.
     */
    private static PlacesTieredConfiguration defaultConfiguration = new PlacesTieredConfiguration(createDefaultTiers());

    private static PlacesTieredConfiguration szmConfiguration = new PlacesTieredConfiguration(createSZMTiers());

    /**
     * When this is non-null it is returned for every request, before the language check is
     * reached.
     */
    private static PlacesTieredConfiguration tiersFromConfig = null;

    private PlacesTieredConfiguration(List<TieredSuggestionCommand> listOfTiers)
    {
        this.listOfTiers = listOfTiers;
    }

    private PlacesTieredConfiguration(RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        listOfTiers = createSpecificTiers(requestWrapper, contextWrapper, responseWrapper);
    }

    public List<TieredSuggestionCommand> getTiers()
    {
        return listOfTiers;
    }

    /**
     * Only the context's languages affect the choice; the request and response wrappers are
     * accepted but not read here. Languages that isSZMSearch accepts yield the single-tier SZM
     * configuration, and any other languages yield the three-tier default.
     */
    public static PlacesTieredConfiguration getTiers(RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        if (tiersFromConfig != null)
            return tiersFromConfig;

        if (QueryIdentifierHelper.isSZMSearch(contextWrapper.getContext().getLanguages()))
        {
            return szmConfiguration;
        } else
            return defaultConfiguration;
    }

    /**
     * Builds one TIER1 tier whose place and landmark searches are the SZM variants, which look
     * names up through the acronym field.
     */
    private static List<TieredSuggestionCommand> createSZMTiers()
    {
        // SZM
        List<TieredSuggestionCommand> listOfTiers = new LinkedList<TieredSuggestionCommand>();

        TieredSuggestionCommand tier = new TieredSuggestionCommand(Component.PLACES, Tier.TIER1);
        // PlacePartialQueryIdentifier stores partial category and brand confidences and the
        // airport-code flag in the context's place query identifier, and it is added ahead of the
        // label and place suggestion commands.
        tier.add(new PlacePartialQueryIdentifier());

        tier.add(new PlaceGeoQueryPrepareCommand());
        tier.add(new LocalChainLabelSuggestionCommand());
        tier.add(new LocalCategoryLabelSuggestionCommand());
        tier.add(new SZMLocalPlaceSuggestionCommand());
        tier.add(new SZMGlobalLandmarkSuggestionCommand());
        listOfTiers.add(tier);

        return listOfTiers;
    }

    /**
     * Builds three tiers, TIER1 to TIER3, moving from local label and place lookups to multi-field
     * and then global lookups.
     */
    private static List<TieredSuggestionCommand> createDefaultTiers()
    {
        // default
        List<TieredSuggestionCommand> listOfTiers = new LinkedList<TieredSuggestionCommand>();

        // TIER 1
        TieredSuggestionCommand tier = new TieredSuggestionCommand(Component.PLACES, Tier.TIER1);
        tier.add(new QueryExpansionSuggestionCommand());

        tier.add(new PlacePartialQueryIdentifier());

        tier.add(new PlaceGeoQueryPrepareCommand());
        tier.add(new LocalCategoryLabelSuggestionCommand());
        tier.add(new LocalCategoryPlaceSuggestionCommand());
        tier.add(new LocalChainLabelSuggestionCommand());

        tier.add(new LocalChainPlaceSuggestionCommand());
        tier.add(new LocalLandmarkSuggestionCommand());
        tier.add(new LocalPlaceSuggestionCommand());
        tier.add(new GlobalLandmarkSuggestionCommand());
        // Two grouping commands follow, one grouping on brand and city and one on brand, street
        // and city; the same pair is added again at the end of TIER2.
        tier.add(new PlaceGroupingSuggestionCommand(Arrays.asList(Tag.BRAND, Tag.CITY)));
        tier.add(new PlaceGroupingSuggestionCommand(Arrays.asList(Tag.BRAND, Tag.STREET, Tag.CITY)));
        listOfTiers.add(tier);

        // TIER 2
        tier = new TieredSuggestionCommand(Component.PLACES, Tier.TIER2);
        // TIER2 starts with a local multi-field search that uses the name-plus-city pattern.
        tier.add(new LocalPlaceMultiFieldSuggestionCommand(PlaceMultifieldSearchPattern.NAME_CITY_PATTERN));

        tier.add(new PlaceGroupingSuggestionCommand(Arrays.asList(Tag.BRAND, Tag.CITY)));
        tier.add(new PlaceGroupingSuggestionCommand(Arrays.asList(Tag.BRAND, Tag.STREET, Tag.CITY)));
        listOfTiers.add(tier);

        // TIER 3
        tier = new TieredSuggestionCommand(Component.PLACES, Tier.TIER3);
        // TIER3 widens the local search to the full multi-field pattern, then adds global
        // prominent and popular place searches, with the popular one added once for each pattern.
        tier.add(new LocalPlaceMultiFieldSuggestionCommand(PlaceMultifieldSearchPattern.PLACE_MULTIFIELD_PATTERN));

        tier.add(new GlobalProminentPlaceSuggestionCommand());
        tier.add(new GlobalPopularPlaceMultifieldSuggestionCommand(PlaceMultifieldSearchPattern.NAME_CITY_PATTERN));
        tier.add(new GlobalPopularPlaceMultifieldSuggestionCommand(PlaceMultifieldSearchPattern.PLACE_MULTIFIELD_PATTERN));
        listOfTiers.add(tier);

        return listOfTiers;
    }

    private List<TieredSuggestionCommand> createSpecificTiers(RequestWrapper<SuggestionRequest> requestWrapper,
        ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        List<TieredSuggestionCommand> listOfTiers = new ArrayList<>();

        // TIER 1
        TieredSuggestionCommand tier;
        tier = new TieredSuggestionCommand(Component.PLACES, Tier.TIER1);

        LocalPlaceSuggestionCommand globalPlaceSuggestionCommand = null;

        // A LocalPlaceSuggestionCommand is created only when the request's first line equals the
        // fixed text and the runtime region is CN; in every other case
        // globalPlaceSuggestionCommand is still null when it is passed to tier.add.
        if (requestWrapper.getRequest().getFirstLine().equals("Dummy check") && SearchRuntime.getRegion() == Region.CN)
        {
            globalPlaceSuggestionCommand = new LocalPlaceSuggestionCommand();
        }

        tier.add(globalPlaceSuggestionCommand);
        listOfTiers.add(tier);

        return listOfTiers;
    }

    private static List<TieredSuggestionCommand> createTiersFromConfig()
    {
        return null;
    }
}
