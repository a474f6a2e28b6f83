/*
 * Builds the command phases for along-route place search once, at construction, and returns the
 * same lists for every request. Preprocessing validates the request, prepares the context,
 * identifies query languages and determines the search type. The search phase understands the
 * query, runs the meta search, removes duplicate documents, computes distance and keyword scores,
 * and ranks. Postprocessing paginates.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.places.commands.AlongRouteRequestValidator;
import com.fenvovel.onboard.search.places.commands.ContextPrepareCommand;
import com.fenvovel.onboard.search.places.commands.DedupDocCommand;
import com.fenvovel.onboard.search.places.commands.DefaultMetaSearchCommander;
import com.fenvovel.onboard.search.places.commands.DistanceCaculator;
import com.fenvovel.onboard.search.places.commands.KeywordScoreCaculator;
import com.fenvovel.onboard.search.places.commands.MetaSearchCommander;
import com.fenvovel.onboard.search.places.commands.Paginator;
import com.fenvovel.onboard.search.places.commands.PlaceMetaSearchCommand;
import com.fenvovel.onboard.search.places.commands.PlaceSearchTypeDeterminer;
import com.fenvovel.onboard.search.places.commands.QueryMultiLangIdentifier;
import com.fenvovel.onboard.search.places.commands.QueryUnderstander;
import com.fenvovel.onboard.search.places.commands.ScoreRanker;

import java.util.ArrayList;
import java.util.List;

/**
 * @attribute
 * Place alongRoute search module all command forming here
 * In preprocess phase there is a validator and context creator.
 * During search phase, it contains a full search command chain. see createSearchCommands;
 * In postprocess phase, the results are paginated.
 * */
public class PlaceAlongRouteSearchCommandFactory implements
        SearchFlowCommandFactory<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {
    /**
     * Order matters: validation runs before context preparation.
     */
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> preprocessCommands = new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();

    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> searchCommands = new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();

    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> postprocessCommands = new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();

    /**
     * The default is replaced only by a non-null commander passed to the constructor.
     */
    private MetaSearchCommander metaSearchCommander = new DefaultMetaSearchCommander();

    /**
     * Field initializers run before this body, so the default commander exists before the null
     * check.
     */
    public PlaceAlongRouteSearchCommandFactory(MetaSearchCommander metaSearchCommander) {
        if (metaSearchCommander != null) {
            this.metaSearchCommander = metaSearchCommander;
        }
        // The service itself already rejects fewer than two route points before these commands
        // run.
        this.preprocessCommands.add(new AlongRouteRequestValidator());
        this.preprocessCommands.add(new ContextPrepareCommand());
        this.preprocessCommands.add(new QueryMultiLangIdentifier());
        this.preprocessCommands.add(new PlaceSearchTypeDeterminer());

        // Must follow the commander assignment above, because the meta-search command captures
        // this.metaSearchCommander when it is built.
        this.searchCommands.addAll(createSearchCommands());

        // Pagination is the only postprocess step, so it runs on the ranked results.
        this.postprocessCommands.add(new Paginator());
    }

    /**
     * @attribute
     * Form search flow command
     * */
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> createSearchCommands() {
        // List order is run order: retrieval, then dedup, then scoring, then ranking.
        List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> commands = new ArrayList();
        //Understand input query
        commands.add(new QueryUnderstander());
        // Gets the chosen commander, either the injected one or the default.
        commands.add(new PlaceMetaSearchCommand(this.metaSearchCommander));
        commands.add(new DedupDocCommand());
        commands.add(new DistanceCaculator());
        commands.add(new KeywordScoreCaculator());
        commands.add(new ScoreRanker());
        return commands;
    }

    /**
     * Ignores the request; the same shared list is returned each time.
     */
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getPreprocessCommands(
            RequestWrapper<PlaceSearchRequest> requestWrapper) {
        return preprocessCommands;
    }

    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getSearchCommands(
            RequestWrapper<PlaceSearchRequest> requestWrapper) {
        return searchCommands;
    }

    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getPostprocessCommands(
            RequestWrapper<PlaceSearchRequest> requestWrapper) {
        return postprocessCommands;
    }

}
