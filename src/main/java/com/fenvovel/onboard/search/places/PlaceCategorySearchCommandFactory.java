/*
 * Builds the command lists for a category place search and returns them through the
 * SearchFlowCommandFactory getters. The constructor fills the preprocess, search and postprocess
 * lists once. Every getter then returns the same list object and ignores its request argument. The
 * search stage comes from the public static createCategoryCommands.
 * PlaceKeywordSearchCommandFactory also calls that method to build its category branch, so
 * changing it changes both flows.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;
import com.fenvovel.onboard.search.places.commands.CategoryFillQueryListCommand;
import com.fenvovel.onboard.search.places.commands.CategoryRequestValidator;
import com.fenvovel.onboard.search.places.commands.CategorySearchCommand;
import com.fenvovel.onboard.search.places.commands.DedupDocCommand;
import com.fenvovel.onboard.search.places.commands.DistanceCaculator;
import com.fenvovel.onboard.search.places.commands.DistanceFilter;
import com.fenvovel.onboard.search.places.commands.DistanceRanker;
import com.fenvovel.onboard.search.places.commands.MergeParentChildCommand;
import com.fenvovel.onboard.search.places.commands.Paginator;
import com.fenvovel.onboard.search.places.commands.RequestValidator;
import com.fenvovel.onboard.search.places.commands.RetrieveDocCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * The factory class to create the search flow commands.
 */
@Deprecated
public class PlaceCategorySearchCommandFactory implements
		SearchFlowCommandFactory<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> 
{

	/**
	 * Filled only by the constructor, with two preprocess commands, eight search commands and one
	 * postprocess command. Each request gets these same instances back.
	 */
	private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> preprocessCommands = 
			new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
	private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> searchCommands = 
			new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
	private List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> postprocessCommands = 
			new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();


	/**
	 * The preprocess order is RequestValidator first, then CategoryRequestValidator. The keyword
	 * factory's category branch reuses only the search commands, so it never gets
	 * CategoryRequestValidator.
	 */
	public PlaceCategorySearchCommandFactory()
	{
		preprocessCommands.add(new RequestValidator());
		preprocessCommands.add(new CategoryRequestValidator());
		searchCommands.addAll(createCategoryCommands());
		postprocessCommands.add(new Paginator());
	}
	
	/**
	 * Creates the category search commands.
	 * 
	 * @return created commands
	 */
	public static List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> createCategoryCommands() {
		// Each call creates a new ArrayList and new command instances. This factory's search stage
		// and the keyword factory's category branch therefore never share command objects.
		List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> searchCommands = 
				new ArrayList<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>>();
		searchCommands.add(new CategoryFillQueryListCommand());
		searchCommands.add(new CategorySearchCommand());
		searchCommands.add(new RetrieveDocCommand());
		// DistanceCaculator comes right after RetrieveDocCommand and before DistanceRanker and
		// DistanceFilter. In the keyword list it instead comes after MergeParentChildCommand.
		searchCommands.add(new DistanceCaculator());
		searchCommands.add(new DistanceRanker());
		searchCommands.add(new DistanceFilter());
		searchCommands.add(new DedupDocCommand());
		// DedupDocCommand precedes MergeParentChildCommand here, the same relative order the
		// keyword list uses.
		searchCommands.add(new MergeParentChildCommand());

		return searchCommands;
	}
	
	/**
	 * Returns the shared list built in the constructor. Changes made through the returned
	 * reference persist for all later calls.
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
