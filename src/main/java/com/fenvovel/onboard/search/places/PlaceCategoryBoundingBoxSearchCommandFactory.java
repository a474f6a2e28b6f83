/*
 * Assembles fixed command lists for a category search over a bounding box and hands them out
 * through the three SearchFlowCommandFactory getters. The constructor fills the preprocess, search
 * and postprocess lists once. After that, each getter returns the same list object whatever the
 * request. The search stage is the five-command sequence built by createCategoryCommands, in the
 * order the commands are added.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.places.commands.BoundingBoxCaculator;
import com.fenvovel.onboard.search.places.commands.CategoryBoundingBoxSearchCommand;
import com.fenvovel.onboard.search.places.commands.CategoryFillQueryListCommand;
import com.fenvovel.onboard.search.places.commands.CategoryRequestValidator;
import com.fenvovel.onboard.search.places.commands.ImportanceRanker;
import com.fenvovel.onboard.search.places.commands.Paginator;
import com.fenvovel.onboard.search.places.commands.RequestValidator;
import com.fenvovel.onboard.search.places.commands.RetrieveDocInBoxCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * The factory class to create the search flow commands.
 */
@Deprecated
public class PlaceCategoryBoundingBoxSearchCommandFactory
        implements SearchFlowCommandFactory<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{
    
    /**
     * Each list starts empty and is filled only in the constructor. Once the factory is built, the
     * lists hold two, five and one commands.
     */
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> preprocessCommands =
            new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> searchCommands =
            new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> postprocessCommands =
            new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
    
    public PlaceCategoryBoundingBoxSearchCommandFactory()
    {
        // ArrayList keeps insertion order, so RequestValidator stays ahead of
        // CategoryRequestValidator in the list that getPreprocessCommands returns.
        preprocessCommands.add(new RequestValidator());
        preprocessCommands.add(new CategoryRequestValidator());
        searchCommands.addAll(createCategoryCommands());
        postprocessCommands.add(new Paginator());
    }
    
    /**
     * Builds a new list of new command instances on every call, so two calls share no command
     * objects. PlaceCategorySearchCommandFactory has a static method of the same name that builds
     * a different eight-command sequence. The keyword factory calls that one, not this one.
     */
    public static List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> createCategoryCommands()
    {
        List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> searchCommands = new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
        searchCommands.add(new CategoryFillQueryListCommand());
        searchCommands.add(new BoundingBoxCaculator());
        // The returned order is CategoryFillQueryListCommand, BoundingBoxCaculator,
        // CategoryBoundingBoxSearchCommand, RetrieveDocInBoxCommand, ImportanceRanker. Moving an
        // entry changes the list that getSearchCommands hands out.
        searchCommands.add(new CategoryBoundingBoxSearchCommand());
        searchCommands.add(new RetrieveDocInBoxCommand());
        searchCommands.add(new ImportanceRanker());
        return searchCommands;
    }
    
    /**
     * The request argument is not read. Every call returns the same mutable list, so anything a
     * caller adds or removes stays for all later requests on this factory instance. The other two
     * getters work the same way.
     */
    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getPreprocessCommands(
            RequestWrapper<PlaceSearchRequest> request)
    {
        return preprocessCommands;
    }
    
    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getSearchCommands(
            RequestWrapper<PlaceSearchRequest> request)
    {
        return searchCommands;
    }
    
    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getPostprocessCommands(
            RequestWrapper<PlaceSearchRequest> request)
    {
        return postprocessCommands;
    }
    
}
