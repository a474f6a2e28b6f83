/*
 * Builds the fixed command lists for place discovery once, at construction, and hands the same
 * lists to the pipeline for every request. Preprocessing is a single compound command that wraps
 * the discovery preparation step. The search phase runs personalization lookup, then category
 * discovery, then chain discovery, in that list order. There is no postprocess phase.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.places.commands.CategoryDiscoveryCommand;
import com.fenvovel.onboard.search.places.commands.ChainDiscoveryCommand;
import com.fenvovel.onboard.search.places.commands.DiscoveryPrepareCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @attribute
 * Place discover module all command forming here
 * In preprocess phase there is a discovery prepare command.
 * During search phase, it contains a full search command chain. see
 *  createDiscoverCommand;
 * There are no postprocess commands.
 */
public class PlaceDiscoverCommandFactory implements
        SearchFlowCommandFactory<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse> {
    /**
     * Holds exactly one entry, the compound preprocess command.
     */
    private List<SearchFlowCommand<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse>> preprocessCommands =
            new ArrayList<SearchFlowCommand<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse>>();

    /**
     * Shared across all requests; changing this list changes every later search.
     */
    private List<SearchFlowCommand<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse>> searchCommands =
            new ArrayList<SearchFlowCommand<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse>>();

    /**
     * Both lists are filled here and never rebuilt afterwards.
     */
    public PlaceDiscoverCommandFactory() {
        this.preprocessCommands.add(createPreprocess());

        this.searchCommands.addAll(createDiscoverCommand());
    }

    /**
     * Wraps the preparation command in a CompoundCommand named "PlaceDiscover:Preprocess", so the
     * phase list sees one command however many steps are added to the inner list.
     */
    private static SearchFlowCommand<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse> createPreprocess() {
        List<SearchFlowCommand<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse>> commands =
                new ArrayList<SearchFlowCommand<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse>>();
        commands.add(new DiscoveryPrepareCommand());
        return new CompoundCommand<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse>(
                "PlaceDiscover:Preprocess", commands);
    }

    /**
     * @attribute Form discover command chain
     */
    private List<SearchFlowCommand<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse>> createDiscoverCommand() {
        // List order is run order: the personalization lookup comes first, so its context value is
        // already set when both discovery commands run.
        List<SearchFlowCommand<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse>> commands =
                new ArrayList<SearchFlowCommand<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse>>();
        commands.add(new PersonalizationInfoRetriever());
        commands.add(new CategoryDiscoveryCommand());
        commands.add(new ChainDiscoveryCommand());
        return commands;
    }

    /**
     * Ignores the request; every caller gets the same list instance.
     */
    public List<SearchFlowCommand<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse>> getPreprocessCommands(
            RequestWrapper<PlaceDiscoverRequest> requestWrapper) {
        return this.preprocessCommands;
    }

    /**
     * Ignores the request and returns the shared search list built in the constructor.
     */
    public List<SearchFlowCommand<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse>> getSearchCommands(
            RequestWrapper<PlaceDiscoverRequest> requestWrapper) {
        return this.searchCommands;
    }

    /**
     * Collections.emptyList is immutable, so a caller that tries to add to it gets
     * UnsupportedOperationException.
     */
    public List<SearchFlowCommand<PlaceDiscoverRequest, PlaceDiscoverContext, PlaceDiscoverResponse>> getPostprocessCommands(
            RequestWrapper<PlaceDiscoverRequest> requestWrapper) {
        return Collections.emptyList();
    }
}
