/*
 * Builds the command phases for bounding-box place search once, at construction, and returns the
 * same lists for every request. Preprocessing matches the along-route factory except for the
 * validator. The search phase adds geo-location calculation, sequential search, in-area retrieval,
 * parent-child merging, personalization lookup, category scoring and a special boost ranking after
 * the score ranker. Postprocessing paginates.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.places.commands.BoundingBoxRequestValidator;
import com.fenvovel.onboard.search.places.commands.CategoryScoreCaculator;
import com.fenvovel.onboard.search.places.commands.ContextPrepareCommand;
import com.fenvovel.onboard.search.places.commands.DedupDocCommand;
import com.fenvovel.onboard.search.places.commands.DefaultMetaSearchCommander;
import com.fenvovel.onboard.search.places.commands.DistanceCaculator;
import com.fenvovel.onboard.search.places.commands.GeoLocationCalculator;
import com.fenvovel.onboard.search.places.commands.KeywordScoreCaculator;
import com.fenvovel.onboard.search.places.commands.MergeParentChildCommand;
import com.fenvovel.onboard.search.places.commands.MetaSearchCommander;
import com.fenvovel.onboard.search.places.commands.Paginator;
import com.fenvovel.onboard.search.places.commands.PlaceSearchTypeDeterminer;
import com.fenvovel.onboard.search.places.commands.PlaceSequentialSearchCommand;
import com.fenvovel.onboard.search.places.commands.QueryMultiLangIdentifier;
import com.fenvovel.onboard.search.places.commands.QueryUnderstander;
import com.fenvovel.onboard.search.places.commands.RetrieveDocInGeoArea;
import com.fenvovel.onboard.search.places.commands.ScoreRanker;
import com.fenvovel.onboard.search.places.commands.SpecialBoostRanker;

import java.util.ArrayList;
import java.util.List;

/**
 * @attribute
 * Place boundingBox search module all command forming here
 * In preprocess phase there is a validator and context creator.
 * During search phase, it contains a full search command chain. see createSearchCommands;
 * In postprocess phase, the results are paginated.
 * */
public class PlaceBoundingBoxSearchCommandFactory implements
        SearchFlowCommandFactory<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {
    /**
     * Filled in the constructor with four commands: validator first, then context preparation,
     * language identification and type determination.
     */
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> preprocessCommands = new ArrayList();

    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> searchCommands = new ArrayList();

    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> postprocessCommands = new ArrayList();

    /**
     * Kept unless the constructor receives a non-null commander.
     */
    private MetaSearchCommander metaSearchCommander = new DefaultMetaSearchCommander();

    /**
     * The commander must be settled before createSearchCommands runs, since the sequential search
     * command captures it.
     */
    public PlaceBoundingBoxSearchCommandFactory(MetaSearchCommander metaSearchCommander) {
        if (metaSearchCommander != null) {
            this.metaSearchCommander = metaSearchCommander;
        }
        this.preprocessCommands.add(new BoundingBoxRequestValidator());
        this.preprocessCommands.add(new ContextPrepareCommand());
        this.preprocessCommands.add(new QueryMultiLangIdentifier());
        this.preprocessCommands.add(new PlaceSearchTypeDeterminer());

        // Built once; later changes to the commander field would not reach this list.
        this.searchCommands.addAll(createSearchCommands());
        this.postprocessCommands.add(new Paginator());
    }

    /**
     * @attribute
     * Form search flow command
     * */
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> createSearchCommands() {
        // Run order: query understanding and geo calculation, retrieval, cleanup, distance,
        // personalization, scores, then two ranking passes.
        List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> commands = new ArrayList();
        commands.add(new QueryUnderstander());
        commands.add(new GeoLocationCalculator());
        // Uses sequential search with the chosen commander, where along-route search uses the
        // meta-search command.
        commands.add(new PlaceSequentialSearchCommand(metaSearchCommander));
        commands.add(new RetrieveDocInGeoArea());

        commands.add(new DedupDocCommand());
        // Merging comes after dedup, so it sees each document once.
        commands.add(new MergeParentChildCommand());
        commands.add(new DistanceCaculator());
        // Placed after distance and before the score commands, so the fetched info, when not
        // skipped, is in the context for every later command.
        commands.add(new PersonalizationInfoGetter());
        commands.add(new CategoryScoreCaculator());
        commands.add(new KeywordScoreCaculator());
        commands.add(new ScoreRanker());
        // Runs after ScoreRanker, so it works on the already-ranked order.
        commands.add(new SpecialBoostRanker());
        return commands;
    }

    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getPreprocessCommands(
            RequestWrapper<PlaceSearchRequest> requestWrapper) {
        return preprocessCommands;
    }

    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getSearchCommands(
            RequestWrapper<PlaceSearchRequest> requestWrapper) {
        return searchCommands;
    }

    /**
     * Ignores the request and returns the one-element pagination list.
     */
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getPostprocessCommands(
            RequestWrapper<PlaceSearchRequest> requestWrapper) {
        return postprocessCommands;
    }


}
