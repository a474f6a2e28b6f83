/*
 * Sets up an exact postal-code chain: a query from PostalcodeExactQueryBuilder, the shared
 * document search, and an address build labelled "ADDRESS_EXACT". isSkipped asks
 * GeocodingConfigHelper for the postal-code query types configured for the standardized address's
 * country. The chain runs only when four conditions all hold: the response is empty, that types
 * list is null, empty or lacks AddressSchema.STR_TYPE_POSTALCODE, the request type is ZIP, and the
 * intent is not DETAIL.
 */
package com.fenvovel.onboard.search.address.commands.search;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.commands.AddressBuildCommand;
import com.fenvovel.onboard.search.address.commands.DocumentSearchCommand;
import com.fenvovel.onboard.search.address.commands.QueryBuildCommand;
import com.fenvovel.onboard.search.address.commands.querybuilder.PostalcodeExactQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class PostalcodeExactSearchCommand
    extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        // The configuration lookup happens before the short-circuiting return, so it runs on every
        // call, even when results already exist.
        List<String> types = GeocodingConfigHelper.getPostalCodeQueryType(requestWrapper.getRequest()
                                                                                        .getStdAddress()
                                                                                        .getCountry());
        // Example: a country whose types include STR_TYPE_POSTALCODE always causes a skip, even
        // for an empty ZIP request. A country whose types lack it, with type ZIP, a null intent
        // and an empty response, gives false and the chain runs. Any search type other than ZIP
        // causes a skip.
        return responseWrapper.getResponse().getAddresses().size() > 0 ||
               (CollectionUtils.isNotEmpty(types) &&
                types.contains(AddressSchema.STR_TYPE_POSTALCODE)) ||
               !requestWrapper.getRequest().getType().equals(GeoCodingRequest.SearchType.ZIP) ||
               Intent.DETAIL.equals(requestWrapper.getRequest().getIntent());
    }


    public PostalcodeExactSearchCommand()
    {
        super(createcommands());
    }

    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands()
    {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
        // This builder differs from the one that PrefixRichPostalCodeSearchCommand pairs with
        // "ADDRESS_PREFIX".
        commands.add(new QueryBuildCommand(new PostalcodeExactQueryBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        return commands;
    }
}
