/*
 * Groups the city lookup steps RGCCityQueryBuildCommand, RGCCitySearchCommand and
 * RGCCityBuildCommand and passes them in that order to the CompoundCommand superclass. The group
 * runs only when the context reports a nearby country without admin boundary data and no address
 * has been found yet.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class RGCCityCommand extends CompoundCommand<RGCRequest, RGCContext, RGCResponse>{

	@Override
	protected boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper,
			ContextWrapper<RGCContext> contextWrapper,
			ResponseWrapper<RGCResponse> responseWrapper) {
		// Any one of three conditions skips the group: existNearByCountriesWithNoAdminBoundary()
		// returns false, the context address list is non-empty, or the response already carries an
		// address.
		return !contextWrapper.getContext().existNearByCountriesWithNoAdminBoundary() || !CollectionUtils.isEmpty(contextWrapper.getContext().getAddressList()) || responseWrapper.getResponse().getAddress() != null;
	}

	public RGCCityCommand() {
		super(createCommands());
	}
	
	private static List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> createCommands() {
		List<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>> cs = new ArrayList<SearchFlowCommand<RGCRequest, RGCContext, RGCResponse>>();
		cs.add(new RGCCityQueryBuildCommand());
		cs.add(new RGCCitySearchCommand());
		cs.add(new RGCCityBuildCommand());
		return cs;
	}

}
