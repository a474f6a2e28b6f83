/*
 * Supplies the commands that the shared search flow runs for geocoder requests, in three phases:
 * preprocess, search and postprocess. Only the search phase has a command, a single MockCommand
 * added in the constructor. The preprocess and postprocess lists stay empty, so those phases run
 * nothing.
 */
package com.fenvovel.onboard.search.geocoder;

import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommandFactory;

import java.util.ArrayList;
import java.util.List;

public class GeocoderCommandFactory implements SearchFlowCommandFactory<GeocoderRequest, GeocoderContext, GeocoderResponse> {
	private List<SearchFlowCommand<GeocoderRequest, GeocoderContext, GeocoderResponse>> preprocessCommands =
			new ArrayList<SearchFlowCommand<GeocoderRequest, GeocoderContext, GeocoderResponse>>();

	private List<SearchFlowCommand<GeocoderRequest, GeocoderContext, GeocoderResponse>> searchCommands =
			new ArrayList<SearchFlowCommand<GeocoderRequest, GeocoderContext, GeocoderResponse>>();

	private List<SearchFlowCommand<GeocoderRequest, GeocoderContext, GeocoderResponse>> postprocessCommands =
			new ArrayList<SearchFlowCommand<GeocoderRequest, GeocoderContext, GeocoderResponse>>();


	public GeocoderCommandFactory() {
		searchCommands.add(new MockCommand());
	}

	@Override
	public List<SearchFlowCommand<GeocoderRequest, GeocoderContext, GeocoderResponse>> getPreprocessCommands(RequestWrapper<GeocoderRequest> requestWrapper) {
		// Returns the same list instance on every call, whatever the request. Anything that
		// changes a returned list therefore changes it for every later request served by this
		// factory; the same holds for the two getters below.
		return preprocessCommands;
	}

	@Override
	public List<SearchFlowCommand<GeocoderRequest, GeocoderContext, GeocoderResponse>> getSearchCommands(RequestWrapper<GeocoderRequest> requestWrapper) {
		return searchCommands;
	}

	@Override
	public List<SearchFlowCommand<GeocoderRequest, GeocoderContext, GeocoderResponse>> getPostprocessCommands(RequestWrapper<GeocoderRequest> requestWrapper) {
		return postprocessCommands;
	}
}
