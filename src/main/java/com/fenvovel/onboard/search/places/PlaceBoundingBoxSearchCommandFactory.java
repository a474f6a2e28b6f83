/*
 * Assembles the fixed command pipeline for bounding-box place searches, split into preprocess,
 * search and postprocess stages. The constructor builds the three lists once, and the getters
 * return them unchanged for every request. The preprocess and postprocess stages match the
 * along-route factory's except for the validator. The search stage is longer: after query
 * understanding it computes a geo location, runs a sequential meta search, retrieves documents in
 * the geo area, then dedups and merges parent and child entries. It then adjusts distances,
 * gathers personalization data, computes category and keyword scores, applies online dedup and
 * ranks, ending with a special boost ranking.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.places.commands.BoundingBoxRequestValidator;
import com.fenvovel.onboard.search.places.commands.CategoryPriorityCommand;
import com.fenvovel.onboard.search.places.commands.CategoryScoreCaculator;
import com.fenvovel.onboard.search.places.commands.CategoryTransformCommand;
import com.fenvovel.onboard.search.places.commands.ContextPrepareCommand;
import com.fenvovel.onboard.search.places.commands.DedupDocCommand;
import com.fenvovel.onboard.search.places.commands.DefaultMetaSearchCommander;
import com.fenvovel.onboard.search.places.commands.DistanceCaculator;
import com.fenvovel.onboard.search.places.commands.FactualDistanceAdjuster;
import com.fenvovel.onboard.search.places.commands.GeoLocationCalculator;
import com.fenvovel.onboard.search.places.commands.IdentifyQueryTagCommand;
import com.fenvovel.onboard.search.places.commands.IndexAreaIdentifier;
import com.fenvovel.onboard.search.places.commands.KeywordScoreCaculator;
import com.fenvovel.onboard.search.places.commands.MergeParentChildCommand;
import com.fenvovel.onboard.search.places.commands.MetaSearchCommander;
import com.fenvovel.onboard.search.places.commands.OnlineDedupPluginCommand;
import com.fenvovel.onboard.search.places.commands.Paginator;
import com.fenvovel.onboard.search.places.commands.PlaceSearchTypeDeterminer;
import com.fenvovel.onboard.search.places.commands.PlaceSequentialSearchCommand;
import com.fenvovel.onboard.search.places.commands.QueryMultiLangIdentifier;
import com.fenvovel.onboard.search.places.commands.QueryUnderstander;
import com.fenvovel.onboard.search.places.commands.RetrieveDocInGeoArea;
import com.fenvovel.onboard.search.places.commands.ScoreRanker;
import com.fenvovel.onboard.search.places.commands.SearchCategoryTransformCommand;
import com.fenvovel.onboard.search.places.commands.SpecialBoostRanker;

import java.util.ArrayList;
import java.util.List;

public class PlaceBoundingBoxSearchCommandFactory implements SearchFlowCommandFactory<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    /**
     * Shared by every request through this factory instance, so changing a returned list changes
     * the pipeline for all later requests.
     */
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> preprocessCommands =
            new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> searchCommands =
            new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> postprocessCommands =
            new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
    
    /**
     * Replaced only by a non-null constructor argument; passing null keeps this default.
     */
    private MetaSearchCommander metaSearchCommander = new DefaultMetaSearchCommander();
    
    /**
     * The commander assignment has to precede createSearchCommands, since
     * PlaceSequentialSearchCommand is given metaSearchCommander when it is built. Reordering these
     * steps would silently fall back to the default commander.
     */
    public PlaceBoundingBoxSearchCommandFactory(MetaSearchCommander commander) {
        if(commander != null){
            this.metaSearchCommander = commander;
        }
        // The bounding-box validator is the first preprocess command, the only one that differs
        // from the along-route pipeline.
        preprocessCommands.add(new BoundingBoxRequestValidator());
        preprocessCommands.add(new ContextPrepareCommand());
        preprocessCommands.add(new IndexAreaIdentifier());
        preprocessCommands.add(new QueryMultiLangIdentifier());
        preprocessCommands.add(new PlaceSearchTypeDeterminer());
        preprocessCommands.add(new SearchCategoryTransformCommand());

        // createSearchCommands reads metaSearchCommander, so it depends on the null check above
        // having already run.
        searchCommands.addAll(createSearchCommands());

        postprocessCommands.add(new CategoryPriorityCommand());
        postprocessCommands.add(new IdentifyQueryTagCommand());
        postprocessCommands.add(new Paginator());
        postprocessCommands.add(new CategoryTransformCommand());
    }

    /**
     * Builds a new list on each call, and the constructor calls it once. GeoLocationCalculator
     * precedes the sequential search, and RetrieveDocInGeoArea follows it. Dedup and the
     * parent-child merge run before the distance and score steps, and the two rankers come last.
     */
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> createSearchCommands() {
        List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> commands =
                new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
        commands.add(new QueryUnderstander());
        commands.add(new GeoLocationCalculator());
        // The only search command that receives the injected commander.
        commands.add(new PlaceSequentialSearchCommand(metaSearchCommander));
        commands.add(new RetrieveDocInGeoArea());
        commands.add(new DedupDocCommand());
        commands.add(new MergeParentChildCommand());
        commands.add(new DistanceCaculator());
        commands.add(new FactualDistanceAdjuster());
        // PersonalizationInfoGetter sits before the category and keyword score calculators in this
        // list.
        commands.add(new PersonalizationInfoGetter());
        commands.add(new CategoryScoreCaculator());
        commands.add(new KeywordScoreCaculator());
        commands.add(new OnlineDedupPluginCommand());
        commands.add(new ScoreRanker());
        // SpecialBoostRanker is the last search command, placed after ScoreRanker.
        commands.add(new SpecialBoostRanker());
        return commands;
    }

    /**
     * The request wrapper is ignored; every request gets this one shared list.
     */
    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getPreprocessCommands(
            RequestWrapper<PlaceSearchRequest> requestWrapper) {
        return preprocessCommands;
    }

    /**
     * Returns the list that createSearchCommands built in the constructor, whatever the request.
     */
    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getSearchCommands(
            RequestWrapper<PlaceSearchRequest> requestWrapper) {
        return searchCommands;
    }

    /**
     * Always the same four postprocess commands, ending with CategoryTransformCommand.
     */
    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getPostprocessCommands(
            RequestWrapper<PlaceSearchRequest> requestWrapper) {
        return postprocessCommands;
    }

}
