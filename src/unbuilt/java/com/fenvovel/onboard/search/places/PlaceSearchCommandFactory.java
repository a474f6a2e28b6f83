/*
 * Builds the command lists for the main place search flow. The constructor first settles which
 * MetaSearchCommander to use. It then wraps four preprocess steps in one named CompoundCommand,
 * adds sixteen search steps as a flat list, and ends with two postprocess steps. The chosen
 * commander is passed to both the sequential and the additional search command, so they share one
 * instance. The getters ignore the request and return the same lists each time.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.places.commands.CategoryPriorityCommand;
import com.fenvovel.onboard.search.places.commands.CategoryScoreCaculator;
import com.fenvovel.onboard.search.places.commands.ContextPrepareCommand;
import com.fenvovel.onboard.search.places.commands.DedupDocCommand;
import com.fenvovel.onboard.search.places.commands.DefaultMetaSearchCommander;
import com.fenvovel.onboard.search.places.commands.DistanceCaculator;
import com.fenvovel.onboard.search.places.commands.DistanceFilter;
import com.fenvovel.onboard.search.places.commands.GeoLocationCalculator;
import com.fenvovel.onboard.search.places.commands.KeywordScoreCaculator;
import com.fenvovel.onboard.search.places.commands.MergeParentChildCommand;
import com.fenvovel.onboard.search.places.commands.MetaSearchCommander;
import com.fenvovel.onboard.search.places.commands.Paginator;
import com.fenvovel.onboard.search.places.commands.PlaceAdditionalSearchCommand;
import com.fenvovel.onboard.search.places.commands.PlaceSearchTypeDeterminer;
import com.fenvovel.onboard.search.places.commands.PlaceSequentialSearchCommand;
import com.fenvovel.onboard.search.places.commands.QueryMultiLangIdentifier;
import com.fenvovel.onboard.search.places.commands.QueryUnderstander;
import com.fenvovel.onboard.search.places.commands.RequestValidator;
import com.fenvovel.onboard.search.places.commands.RetrieveDocCommand;
import com.fenvovel.onboard.search.places.commands.RetrieveDocInGeoArea;
import com.fenvovel.onboard.search.places.commands.ScoreRanker;
import com.fenvovel.onboard.search.places.commands.SiriusReplaceCommand;
import com.fenvovel.onboard.search.places.commands.SpecialBoostRanker;

import java.util.ArrayList;
import java.util.List;

public class PlaceSearchCommandFactory
        implements SearchFlowCommandFactory<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> preprocessCommands = new ArrayList<>();

    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> searchCommands = new ArrayList<>();

    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> postprocessCommands = new ArrayList<>();

    /**
     * Field initializers run before the constructor body, so this default already exists and is
     * replaced only when a non-null commander is passed. Passing null keeps the
     * DefaultMetaSearchCommander.
     */
    private MetaSearchCommander metaSearchCommander = new DefaultMetaSearchCommander();

    /**
     * The commander check must come before createSearchCommand, which reads the field. If it were
     * moved after, the two search commands would get the default even when a commander was given.
     */
    public PlaceSearchCommandFactory(MetaSearchCommander metaSearchCommander) {
        if (metaSearchCommander != null) {
            this.metaSearchCommander = metaSearchCommander;
        }

        // preprocess
        preprocessCommands.add(createPreprocess());

        // addAll copies the sixteen returned commands into the field list in their order.
        searchCommands.addAll(createSearchCommand());

        // postprocess
        postprocessCommands.add(new CategoryPriorityCommand());
        // Paginator is added after CategoryPriorityCommand, so it sits last in the postprocess
        // list.
        postprocessCommands.add(new Paginator());
    }

    /**
     * Static because it reads no instance state. The four children go into one CompoundCommand
     * labelled PlaceSearch:Preprocess, so the preprocess list holds a single element, with the
     * validator first among its children.
     */
    private static SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> createPreprocess() {
        List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> preprocessChildCommands = new ArrayList<>();
        preprocessChildCommands.add(new RequestValidator());
        preprocessChildCommands.add(new ContextPrepareCommand());
        preprocessChildCommands.add(new QueryMultiLangIdentifier());
        preprocessChildCommands.add(new PlaceSearchTypeDeterminer());
        CompoundCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
                preprocessCommand = new CompoundCommand<>("PlaceSearch:Preprocess", preprocessChildCommands);
        return preprocessCommand;
    }

    /**
     * This is an instance method because two children take metaSearchCommander. The list is
     * returned flat, not wrapped in a CompoundCommand, so each of the sixteen commands becomes its
     * own entry in searchCommands.
     */
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> createSearchCommand() {
        List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>
                placeSearchChildCommands = new ArrayList<>();
        placeSearchChildCommands.add(new QueryUnderstander());
        placeSearchChildCommands.add(new GeoLocationCalculator());
        // This command and the next receive the same commander object.
        placeSearchChildCommands.add(new PlaceSequentialSearchCommand(metaSearchCommander));
        placeSearchChildCommands.add(new PlaceAdditionalSearchCommand(metaSearchCommander));
        placeSearchChildCommands.add(new RetrieveDocCommand());
        placeSearchChildCommands.add(new RetrieveDocInGeoArea());
        placeSearchChildCommands.add(new SiriusReplaceCommand());
        placeSearchChildCommands.add(new DedupDocCommand());
        placeSearchChildCommands.add(new MergeParentChildCommand());
        placeSearchChildCommands.add(new DistanceCaculator());
        placeSearchChildCommands.add(new DistanceFilter());
        placeSearchChildCommands.add(new KeywordScoreCaculator());
        placeSearchChildCommands.add(new PersonalizationInfoGetter());
        placeSearchChildCommands.add(new CategoryScoreCaculator());
        placeSearchChildCommands.add(new ScoreRanker());
        placeSearchChildCommands.add(new SpecialBoostRanker());
        return placeSearchChildCommands;
    }

    /**
     * requestWrapper is not read here or in the two getters below. Each call returns the same
     * mutable list built in the constructor.
     */
    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getPreprocessCommands(
            RequestWrapper<PlaceSearchRequest> requestWrapper) {
        return preprocessCommands;
    }

    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getSearchCommands(
            RequestWrapper<PlaceSearchRequest> requestWrapper) {
        return searchCommands;
    }

    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getPostprocessCommands(
            RequestWrapper<PlaceSearchRequest> requestWrapper) {
        return postprocessCommands;
    }
}
