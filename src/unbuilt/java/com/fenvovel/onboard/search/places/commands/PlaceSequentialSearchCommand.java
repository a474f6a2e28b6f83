/*
 * Chooses the ordered list of search commands for a place request, based on the request's
 * exit-category flag and the search type stored on the context. Keyword searches get the longest
 * chain. It runs from exact address filtering and exact landmark, airport and brand lookups down
 * to fuzzy, partial word and phonetic searches. Category and chain id searches get a short chain
 * that starts with smart-radius preparation. The meta search commander given to the constructor is
 * passed only to the category meta search.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowSequentialCommand;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.LinkedList;
import java.util.List;

public class PlaceSequentialSearchCommand extends
		SearchFlowSequentialCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {
	/**
	 * Held so that category searches can hand it to each new PlaceMetaSearchCommand; the other
	 * branches do not use it.
	 */
	MetaSearchCommander metaSearchCommander;

	public PlaceSequentialSearchCommand(MetaSearchCommander metaSearchCommander) {
		this.metaSearchCommander = metaSearchCommander;
	}

	@Override
	public List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> getCommandsToRunInSequential(
			RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper) {
		List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> commands = new LinkedList<>();
		PlaceSearchRequest request = requestWrapper.getRequest();
		// An exit-category request runs category detection alone and ignores the context's search
		// type.
		if (request.isExitCategorySearch()) {
			commands.add(new CategoryDetectionCommand(true));
		} else {

			PlaceSearchContext context = contextWrapper.getContext();
			// Bounding-box keyword searches use a reduced exact and wordgram set. It has no
			// landmark, airport or smart-radius commands, no FuzzySearchCommand, and none of the
			// later fallbacks.
			if (context.isBoundingBoxSearch() && context.isKeywordSearch()) {
				commands.add(new BrandTagExactCommand());
				commands.add(new PackedExactCommand());
				commands.add(new AcronymCommand());
				commands.add(new KeywordWordgramCommand());
				commands.add(new CategoryWordgramCommand());
				commands.add(new AcronymPrefixCommand());
				commands.add(new BrandTagFuzzyCommand());
				return commands;
			}

			if (context.isKeywordSearch()) {

				if (!(Region.is(Region.CN) || Region.is(Region.TW))) {
					commands.add(new ExactAddressFilteringSearchCommand());
				}

				// an address-filtered request needs no further search commands
				if (!(Region.is(Region.CN) || Region.is(Region.TW)) && requestWrapper.getRequest().isFilteredByAddress()) {
					// The address-filter flag is read while the list is built, before any command
					// runs, so it must already be set on the request.
					return commands;
				}

				commands.add(new ImportantAirportExactCommand());
				commands.add(new LandmarkExactCommand());
				commands.add(new BrandTagExactCommand());
				commands.add(new SmartRadiusPrepareCommand());
				commands.add(new LandmarkWordgramCommand());
				commands.add(new AirportWordgramCommand());
				commands.add(new AcronymCommand());
				commands.add(new PackedExactCommand());
				commands.add(new KeywordWordgramCommand());
				commands.add(new CategoryWordgramCommand());
				commands.add(new AcronymPrefixCommand());
				commands.add(new BrandTagFuzzyCommand());
				commands.add(new SmartQueryRewriteSearchCommand());
				commands.add(new ExtendRadiusExactMatchCommand());
				commands.add(new SmartRadiusCategorySearchCommand());

				List<SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>> compoundFuzzySearchCommands = new LinkedList<>();
				// The two fuzzy commands are wrapped in one compound command and take a single
				// place in the sequence.
				compoundFuzzySearchCommands.add(new FuzzySearchCommand());
				compoundFuzzySearchCommands.add(new PopularPOIFuzzyCommand());
				commands.add(new PlaceFuzzyCompoundSearchCommand(compoundFuzzySearchCommands));

				commands.add(new ExactNameInStateCommand());

				commands.add(new PartialWordSearchCommand());
				commands.add(new MetaPhoneSearchCommand());
			} else if (context.isCategorySearch()) {
				commands.add(new SmartRadiusPrepareCommand());
				commands.add(new PlaceMetaSearchCommand(metaSearchCommander));
				commands.add(new BrandTagExactCommand());
			} else if (context.isChainIdSearch()) {
				commands.add(new SmartRadiusPrepareCommand());
				commands.add(new ChainIdSearchCommand());
			}
		}
		// A context that is none of keyword, category or chain id search gets an empty list.
		return commands;
	}

}
