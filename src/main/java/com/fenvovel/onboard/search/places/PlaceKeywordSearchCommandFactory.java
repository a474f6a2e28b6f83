/*
 * Builds the command lists for a keyword place search. The search stage holds one conditional
 * command that chooses between two compound branches. The keyword branch is a twenty-step sequence
 * built here, with one nested wordgram compound. The category branch reuses
 * PlaceCategorySearchCommandFactory.createCategoryCommands. The constructor assembles everything
 * once. Every getter then returns the same list object and ignores the request. Preprocessing puts
 * SearchTypeDeterminer after RequestValidator, ahead of the search stage, and Paginator is the
 * only postprocess command.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.places.commands.AirportWordgramCommand;
import com.fenvovel.onboard.search.places.commands.BrandTagExactCommand;
import com.fenvovel.onboard.search.places.commands.BrandTagFuzzyCommand;
import com.fenvovel.onboard.search.places.commands.DedupDocCommand;
import com.fenvovel.onboard.search.places.commands.DistanceCaculator;
import com.fenvovel.onboard.search.places.commands.ExtendRadiusExactMatchCommand;
import com.fenvovel.onboard.search.places.commands.FuzzyWordGramSearchCommand;
import com.fenvovel.onboard.search.places.commands.ImportantAirportExactCommand;
import com.fenvovel.onboard.search.places.commands.ImportantAirportFuzzyCommand;
import com.fenvovel.onboard.search.places.commands.KeywordScoreCaculator;
import com.fenvovel.onboard.search.places.commands.KeywordWordgramCommand;
import com.fenvovel.onboard.search.places.commands.LandmarkExactCommand;
import com.fenvovel.onboard.search.places.commands.LandmarkWordgramCommand;
import com.fenvovel.onboard.search.places.commands.MergeParentChildCommand;
import com.fenvovel.onboard.search.places.commands.MetaPhoneSearchCommand;
import com.fenvovel.onboard.search.places.commands.PackedExactCommand;
import com.fenvovel.onboard.search.places.commands.Paginator;
import com.fenvovel.onboard.search.places.commands.PartialWordSearchCommand;
import com.fenvovel.onboard.search.places.commands.QueryMultiLangIdentifier;
import com.fenvovel.onboard.search.places.commands.QueryUnderstander;
import com.fenvovel.onboard.search.places.commands.RequestValidator;
import com.fenvovel.onboard.search.places.commands.RetrieveDocCommand;
import com.fenvovel.onboard.search.places.commands.ScoreRanker;
import com.fenvovel.onboard.search.places.commands.SearchTypeContionalCommand;
import com.fenvovel.onboard.search.places.commands.SearchTypeDeterminer;
import com.fenvovel.onboard.search.places.commands.WordgramCompoundCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * The factory class to create the search flow commands.
 */
@Deprecated
public class PlaceKeywordSearchCommandFactory implements
        SearchFlowCommandFactory<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    /**
     * Once the constructor runs, these lists hold two, one and one commands. The single search
     * entry holds every keyword and category step.
     */
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> preprocessCommands = new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> searchCommands = new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
    private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> postprocessCommands = new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();

    public PlaceKeywordSearchCommandFactory() {
        preprocessCommands.add(new RequestValidator());
        // SearchTypeDeterminer is second in the preprocess list, after RequestValidator. Paginator
        // is the only postprocess command, as in the two category factories.
        preprocessCommands.add(new SearchTypeDeterminer());
        // The argument order matters: the keyword compound goes first and the category compound
        // second. Which one runs is decided inside SearchTypeContionalCommand, so swapping the
        // arguments swaps the branches.
        searchCommands.add(new SearchTypeContionalCommand(createKeywordCompoundCommand(), createCategoryCompoundCommand()));

        postprocessCommands.add(new Paginator());
    }

    /**
     * The name string is passed to CompoundCommand together with the twenty-command list. It tells
     * this branch apart from the category branch, which gets a different name.
     */
    private static SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> createKeywordCompoundCommand() {
        return new CompoundCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>("PlaceKeywordSearch:KeywordCompoundCommand", createKeywordCommands());
    }

    private static SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> createCategoryCompoundCommand() {
        // This branch runs the same eight search commands as the category factory's search stage.
        // It uses fresh instances and does not run that factory's CategoryRequestValidator,
        // because this factory's preprocess list lacks it.
        return new CompoundCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>("PlaceKeywordSearch:CategoryCompoundCommand",
                PlaceCategorySearchCommandFactory.createCategoryCommands());
    }

    /**
     * Returns twenty entries in a fixed order. The eighth is the nested wordgram compound. Exact,
     * wordgram, fuzzy, partial and metaphone steps all come before RetrieveDocCommand, and the
     * distance and scoring steps come last.
     */
    private static List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> createKeywordCommands() {

        List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> searchCommands = new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();

        searchCommands.add(new QueryUnderstander());
        searchCommands.add(new ImportantAirportExactCommand());
        searchCommands.add(new LandmarkExactCommand());
        searchCommands.add(new BrandTagExactCommand());
        searchCommands.add(new QueryMultiLangIdentifier()); 
        searchCommands.add(new LandmarkWordgramCommand());
        searchCommands.add(new AirportWordgramCommand());
        // A single entry in this list that holds its own two-command list, built below.
        searchCommands.add(createWordgramCompoundCommand());
        searchCommands.add(new ExtendRadiusExactMatchCommand());
        searchCommands.add(new BrandTagFuzzyCommand());
        searchCommands.add(new ImportantAirportFuzzyCommand());
        searchCommands.add(new PartialWordSearchCommand()); 
        searchCommands.add(new MetaPhoneSearchCommand());
        searchCommands.add(new FuzzyWordGramSearchCommand());
        // RetrieveDocCommand follows every lookup command above. It is followed by DedupDocCommand
        // and MergeParentChildCommand, the same order as in the category list.
        searchCommands.add(new RetrieveDocCommand());
        searchCommands.add(new DedupDocCommand());
        searchCommands.add(new MergeParentChildCommand());
        // Here DistanceCaculator comes after MergeParentChildCommand and just before
        // KeywordScoreCaculator and ScoreRanker. In the category sequence it comes directly after
        // RetrieveDocCommand instead.
        searchCommands.add(new DistanceCaculator());
        searchCommands.add(new KeywordScoreCaculator());
        searchCommands.add(new ScoreRanker());

        return searchCommands;
    }

    /**
     * Wraps PackedExactCommand followed by KeywordWordgramCommand in a WordgramCompoundCommand.
     * How and when the two inner commands run is decided inside that class.
     */
    private static SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> createWordgramCompoundCommand() {
        List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> noPackedWordgram = new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
        noPackedWordgram.add(new PackedExactCommand());
        noPackedWordgram.add(new KeywordWordgramCommand());
        return new WordgramCompoundCommand(noPackedWordgram);
    }

    /**
     * Returns the constructor-built list without reading the request. The list is shared and
     * mutable, so changes to it reach every later search that uses this factory.
     */
    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getPreprocessCommands(
            RequestWrapper<PlaceSearchRequest> request) {
        return preprocessCommands;
    }

    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getSearchCommands(
            RequestWrapper<PlaceSearchRequest> request) {
        return searchCommands;
    }

    @Override
    public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getPostprocessCommands(
            RequestWrapper<PlaceSearchRequest> request) {
        return postprocessCommands;
    }

}
