/*
 * Assembles the fixed command pipeline for along-route place searches, split into preprocess,
 * search and postprocess stages. The constructor fills all three lists once, and each getter hands
 * back the same list for every request, ignoring the request wrapper. Preprocessing starts with
 * along-route validation and then prepares the context, index area, language, search type and
 * category. The search stage runs query understanding, meta search, dedup, distance and keyword
 * scoring, online dedup and ranking. Each command's position is fixed here, so adding a command
 * means choosing its place relative to its neighbours.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.places.commands.AlongRouteRequestValidator;
import com.fenvovel.onboard.search.places.commands.CategoryPriorityCommand;
import com.fenvovel.onboard.search.places.commands.CategoryTransformCommand;
import com.fenvovel.onboard.search.places.commands.ContextPrepareCommand;
import com.fenvovel.onboard.search.places.commands.DedupDocCommand;
import com.fenvovel.onboard.search.places.commands.DefaultMetaSearchCommander;
import com.fenvovel.onboard.search.places.commands.DistanceCaculator;
import com.fenvovel.onboard.search.places.commands.FactualDistanceAdjuster;
import com.fenvovel.onboard.search.places.commands.IdentifyQueryTagCommand;
import com.fenvovel.onboard.search.places.commands.IndexAreaIdentifier;
import com.fenvovel.onboard.search.places.commands.KeywordScoreCaculator;
import com.fenvovel.onboard.search.places.commands.MetaSearchCommander;
import com.fenvovel.onboard.search.places.commands.OnlineDedupPluginCommand;
import com.fenvovel.onboard.search.places.commands.Paginator;
import com.fenvovel.onboard.search.places.commands.PlaceMetaSearchCommand;
import com.fenvovel.onboard.search.places.commands.PlaceSearchTypeDeterminer;
import com.fenvovel.onboard.search.places.commands.QueryMultiLangIdentifier;
import com.fenvovel.onboard.search.places.commands.QueryUnderstander;
import com.fenvovel.onboard.search.places.commands.ScoreRanker;
import com.fenvovel.onboard.search.places.commands.SearchCategoryTransformCommand;

import java.util.ArrayList;
import java.util.List;

public class PlaceAlongRouteSearchCommandFactory implements
        SearchFlowCommandFactory<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    /**
     * These three lists are shared by every request served through this factory instance, so
     * changing a returned list changes the pipeline for all later requests.
     */
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> preprocessCommands =
            new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> searchCommands =
            new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> postprocessCommands =
            new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();

    /**
     * The default commander stays in place when the constructor receives null, and is replaced
     * only by a non-null argument.
     */
    private MetaSearchCommander metaSearchCommander = new DefaultMetaSearchCommander();

    /**
     * The commander must be assigned before createSearchCommands runs, because
     * PlaceMetaSearchCommand is handed metaSearchCommander when it is constructed. Moving the
     * assignment below that call would leave the search stage with the default commander.
     */
    public PlaceAlongRouteSearchCommandFactory(MetaSearchCommander commander) {
        if (commander != null) {
            this.metaSearchCommander = commander;
        }
        // The along-route validator is the first preprocess command, ahead of context preparation
        // and the other preprocess commands.
        preprocessCommands.add(new AlongRouteRequestValidator());
        preprocessCommands.add(new ContextPrepareCommand());
        preprocessCommands.add(new IndexAreaIdentifier());
        preprocessCommands.add(new QueryMultiLangIdentifier());
        preprocessCommands.add(new PlaceSearchTypeDeterminer());
        preprocessCommands.add(new SearchCategoryTransformCommand());

        // Built in a separate method that reads the metaSearchCommander field, which is why the
        // null check above must come first.
        searchCommands.addAll(createSearchCommands());

        // Postprocessing runs category priority and query tagging before Paginator, and applies
        // CategoryTransformCommand last.
        postprocessCommands.add(new CategoryPriorityCommand());
        postprocessCommands.add(new IdentifyQueryTagCommand());
        postprocessCommands.add(new Paginator());
        postprocessCommands.add(new CategoryTransformCommand());
    }

    /**
     * Builds a new list on each call, and the constructor calls it once. Meta search comes right
     * after query understanding and before DedupDocCommand. OnlineDedupPluginCommand sits between
     * keyword scoring and ScoreRanker.
     */
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> createSearchCommands() {
        List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> commands =
                new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
        commands.add(new QueryUnderstander());
        // The only search command that receives the injected commander.
        commands.add(new PlaceMetaSearchCommand(metaSearchCommander));
        commands.add(new DedupDocCommand());
        commands.add(new DistanceCaculator());
        commands.add(new FactualDistanceAdjuster());
        commands.add(new KeywordScoreCaculator());
        commands.add(new OnlineDedupPluginCommand());
        commands.add(new ScoreRanker());
        return commands;
    }

    /**
     * The request wrapper is not consulted: every request gets this same preprocess list instance,
     * as with the other two getters.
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
