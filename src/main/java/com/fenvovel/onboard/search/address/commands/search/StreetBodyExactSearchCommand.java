/*
 * Runs a street-body exact search as one compound step: StreetBodyExactQueryBuilder supplies the
 * query, the shared DocumentSearchCommand runs it, and AddressBuildCommand labels what it builds
 * with the policy "ADDRESS_BODY_EXACT". createcommands assembles these three sub-commands for each
 * new instance and hands them to the superclass in query, search, build order. isSkipped reads the
 * response already filled by earlier steps, so this command only makes sense after a step that can
 * put addresses into it.
 */
package com.fenvovel.onboard.search.address.commands.search;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.commands.AddressBuildCommand;
import com.fenvovel.onboard.search.address.commands.DocumentSearchCommand;
import com.fenvovel.onboard.search.address.commands.QueryBuildCommand;
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetBodyExactQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.score.street.BridgeStreetScore;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class StreetBodyExactSearchCommand
		extends
		CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{

	@Override
	protected boolean isSkipped(
			RequestWrapper<GeoCodingRequest> requestWrapper,
			ContextWrapper<GeoCodingContext> contextWrapper,
			ResponseWrapper<GeoCodingResponse> responseWrapper)
	{

		// The step is skipped only when the first found address carries the "ADDRESS_EXACT" policy
		// and BridgeStreetScore.isSkipTypeChecked returns false for it, given the standardizer
		// from the context's cache. A null or empty list, or any other policy on the first
		// address, lets the step run. Later addresses in the list are never looked at.
		List<GeoCodedAddress> gcas = responseWrapper.getResponse()
				.getAddresses();
		if (CollectionUtils.isNotEmpty(gcas)
				&& gcas.get(0).getPolicy()
						.equals("ADDRESS_EXACT") &&
				!BridgeStreetScore.isSkipTypeChecked(gcas.get(0),
						contextWrapper.getContext().getStdCache()
								.getStandardizer())) return true;


		return false;

	}

	public StreetBodyExactSearchCommand()
	{
		super(createcommands());
	}

	private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands()
	{
		List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commandList = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
		commandList.add(new QueryBuildCommand(
				new StreetBodyExactQueryBuilder()));
		commandList.add(DocumentSearchCommand.getInstance());
		commandList.add(new AddressBuildCommand("ADDRESS_BODY_EXACT"));
		return commandList;
	}
}
