/*
 * Runs a street body prefix search: XStreetBodyPrefixQueryBuilder builds the query, the shared
 * DocumentSearchCommand runs it, and AddressBuildCommand tags results
 * "ADDRESS_XSTREET_BODY_PREFIX". The sub-commands are created for each instance and handed to the
 * superclass in query, search, build order. The skip rule looks only at the response: any address
 * already present skips this step, whatever the request, locale or policy.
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
import com.fenvovel.onboard.search.address.commands.querybuilder.XStreetBodyPrefixQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <code>XStreetBodyPrefixSearchCommand</code>.
 * <p/>
 *
 */
public class XStreetBodyPrefixSearchCommand
		extends
		CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{

    @Override
    protected boolean isSkipped(
            RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper)
    {

        // CollectionUtils.isNotEmpty treats a null address list like an empty one, so the step
        // runs when earlier steps produced nothing or left the list null.
        if (CollectionUtils.isNotEmpty(responseWrapper.getResponse().getAddresses()))
        {
            return true;
        }
        return false;
    }

	public XStreetBodyPrefixSearchCommand()
	{
		super(createcommands());
	}

	/**
	 * Each call builds fresh query and address build commands. The document search stage is
	 * obtained through DocumentSearchCommand.getInstance() rather than constructed.
	 */
	private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands()
	{
		List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commandList = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
		commandList.add(new QueryBuildCommand(
				new XStreetBodyPrefixQueryBuilder()));
		commandList.add(DocumentSearchCommand.getInstance());
		commandList.add(new AddressBuildCommand("ADDRESS_XSTREET_BODY_PREFIX"));
		return commandList;
	}
}
