/*
 * Builds the three ordered command lists of the place search flow once, in the constructor, and
 * returns those same lists for every request. The preprocess list holds one compound command that
 * wraps five steps. The search list is a flat sequence of 24 command instances. The postprocess
 * list holds four commands. The meta search commander settled in the constructor is the instance
 * passed to both search commands that take one, and getMetaSearchCommander returns that same
 * instance.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.places.commands.AddressFilter;
import com.fenvovel.onboard.search.places.commands.CategoryPriorityCommand;
import com.fenvovel.onboard.search.places.commands.CategoryScoreCaculator;
import com.fenvovel.onboard.search.places.commands.CategoryTransformCommand;
import com.fenvovel.onboard.search.places.commands.ContextPrepareCommand;
import com.fenvovel.onboard.search.places.commands.DedupDocSequentialCommand;
import com.fenvovel.onboard.search.places.commands.DefaultMetaSearchCommander;
import com.fenvovel.onboard.search.places.commands.DistanceCaculator;
import com.fenvovel.onboard.search.places.commands.DistanceFilter;
import com.fenvovel.onboard.search.places.commands.FactualDistanceAdjuster;
import com.fenvovel.onboard.search.places.commands.GeoLocationCalculator;
import com.fenvovel.onboard.search.places.commands.IdentifyQueryTagCommand;
import com.fenvovel.onboard.search.places.commands.IndexAreaIdentifier;
import com.fenvovel.onboard.search.places.commands.KeywordScoreCaculator;
import com.fenvovel.onboard.search.places.commands.MergeAttributesForCloudCommand;
import com.fenvovel.onboard.search.places.commands.MergeParentChildCommand;
import com.fenvovel.onboard.search.places.commands.MetaSearchCommander;
import com.fenvovel.onboard.search.places.commands.OnlineDedupPluginCommand;
import com.fenvovel.onboard.search.places.commands.Paginator;
import com.fenvovel.onboard.search.places.commands.PlaceAdditionalSearchCommand;
import com.fenvovel.onboard.search.places.commands.PlaceSearchTypeDeterminer;
import com.fenvovel.onboard.search.places.commands.PlaceSequentialSearchCommand;
import com.fenvovel.onboard.search.places.commands.QueryMultiLangIdentifier;
import com.fenvovel.onboard.search.places.commands.QueryUnderstander;
import com.fenvovel.onboard.search.places.commands.RadiusLimitFilter;
import com.fenvovel.onboard.search.places.commands.RequestValidator;
import com.fenvovel.onboard.search.places.commands.RetrieveDocCommand;
import com.fenvovel.onboard.search.places.commands.RetrieveDocInGeoArea;
import com.fenvovel.onboard.search.places.commands.RuleBasedPlaceResultUpdateCommand;
import com.fenvovel.onboard.search.places.commands.ScoreRanker;
import com.fenvovel.onboard.search.places.commands.SearchCategoryTransformCommand;
import com.fenvovel.onboard.search.places.commands.SiriusReplaceCommand;
import com.fenvovel.onboard.search.places.commands.SpecialBoostSequentialCommand;

import java.util.ArrayList;
import java.util.List;

public class PlaceSearchCommandFactory
        implements SearchFlowCommandFactory<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{

    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> preprocessCommands = new ArrayList<>();

    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> searchCommands = new ArrayList<>();

    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> postprocessCommands = new ArrayList<>();

    /**
     * The field initializer runs before the constructor body, so this default stays in place
     * whenever the constructor is given null.
     */
    private MetaSearchCommander metaSearchCommander = new DefaultMetaSearchCommander();

    /**
     * Order matters here: the commander must be settled before createSearchCommand runs, because
     * that method reads the field and passes it into two commands. The three lists are filled only
     * here and are never rebuilt afterwards.
     */
    public PlaceSearchCommandFactory(MetaSearchCommander metaSearchCommander)
    {
        if (metaSearchCommander != null)
        {
            this.metaSearchCommander = metaSearchCommander;
        }
        // The preprocess list gets a single element, the compound command, rather than its five
        // parts one by one.
        preprocessCommands.add(createPreprocess());
        searchCommands.addAll(createSearchCommand());
        // Postprocess commands sit in the order added, so Paginator comes after category priority
        // and query tagging and before CategoryTransformCommand.
        postprocessCommands.add(new CategoryPriorityCommand());
        postprocessCommands.add(new IdentifyQueryTagCommand());
        postprocessCommands.add(new Paginator());
        postprocessCommands.add(new CategoryTransformCommand());
    }

    /**
     * Static because none of the five preprocess commands needs the meta search commander. It
     * bundles them in list order under the name "PlaceSearch:Preprocess", so the outer list sees
     * them as one command.
     */
    private static SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> createPreprocess()
    {
        List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> commands = new ArrayList<>();
        commands.add(new RequestValidator());
        commands.add(new ContextPrepareCommand());
        commands.add(new QueryMultiLangIdentifier());
        commands.add(new PlaceSearchTypeDeterminer());
        commands.add(new SearchCategoryTransformCommand());
        return new CompoundCommand<>("PlaceSearch:Preprocess", commands);
    }

    /**
     * An instance method, unlike createPreprocess, because it reads the metaSearchCommander field.
     * Each call creates fresh command objects and returns a list of 24 entries in the order added.
     */
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> createSearchCommand()
    {
        List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> commands = new ArrayList<>();
        commands.add(new QueryUnderstander());
        commands.add(new IndexAreaIdentifier());
        commands.add(new GeoLocationCalculator());
        // Both search commands receive the same commander instance, so a custom commander passed
        // to the constructor is used by both.
        commands.add(new PlaceSequentialSearchCommand(metaSearchCommander));
        commands.add(new PlaceAdditionalSearchCommand(metaSearchCommander));
        commands.add(new RetrieveDocCommand());
        commands.add(new RetrieveDocInGeoArea());
        commands.add(new SiriusReplaceCommand());
        commands.add(new RuleBasedPlaceResultUpdateCommand());
        commands.add(new MergeAttributesForCloudCommand());
        commands.add(new MergeParentChildCommand());
        commands.add(new DedupDocSequentialCommand());
        // In list order, distance is calculated and then adjusted before DistanceFilter, and
        // keyword, personalization and category scoring all come before the first ScoreRanker.
        commands.add(new DistanceCaculator());
        commands.add(new FactualDistanceAdjuster());
        commands.add(new DistanceFilter());
        commands.add(new KeywordScoreCaculator());
        commands.add(new PersonalizationInfoGetter());
        commands.add(new CategoryScoreCaculator());
        // ScoreRanker appears twice as separate instances: here after the scoring steps, and again
        // after the address, radius and online dedup steps.
        commands.add(new ScoreRanker());
        commands.add(new AddressFilter());
        commands.add(new RadiusLimitFilter());
        commands.add(new OnlineDedupPluginCommand());
        commands.add(new ScoreRanker());
        commands.add(new SpecialBoostSequentialCommand());
        return commands;
    }

    /**
     * Ignores the wrapper and returns the field itself, so every caller gets the same mutable list
     * object; the two getters below behave the same way.
     */
    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getPreprocessCommands(RequestWrapper<PlaceSearchRequest> wrapper)
    {
        return preprocessCommands;
    }

    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getSearchCommands(RequestWrapper<PlaceSearchRequest> wrapper)
    {
        return searchCommands;
    }

    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getPostprocessCommands(RequestWrapper<PlaceSearchRequest> wrapper)
    {
        return postprocessCommands;
    }

    public MetaSearchCommander getMetaSearchCommander()
    {
        return metaSearchCommander;
    }

}
