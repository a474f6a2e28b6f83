/*
 * Runs the Lucene address query prepared in the context against the address index and stores the
 * hits in the context's document set. One shared instance is reached through getInstance, and the
 * class holds no per-request fields. The command is skipped unless both the AddressSearchQuery and
 * its Lucene query exist. When the response carries debug data, it records the searcher's class
 * name and the query before searching.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDebugData;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;

import java.util.List;

public class DocumentSearchCommand extends
        SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{
    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance.
     */
    private static DocumentSearchCommand instance = new DocumentSearchCommand();

    private DocumentSearchCommand()
    {

    }

    public static DocumentSearchCommand getInstance()
    {
        return instance;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> request, ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> response)
    {
        if (context.getContext().getAddressSearchQuery() == null
                || context.getContext().getAddressSearchQuery().getLuceneQuery() == null)
        {
            return true;
        }
        return false;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> request, ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> response) throws SearchFlowException
    {
        AddressSearchQuery addressSearchQuery = context.getContext().getAddressSearchQuery();
        // The response must be non-null here, and any debug response is assumed to be a
        // GeoCodingDebugData.
        GeoCodingDebugData debugData = (GeoCodingDebugData) response.getResponse().getDebugResponse();
        if (debugData != null)
        {
            debugData.setIndex(addressSearchQuery.getIndexSearcher().getClass().getSimpleName());
            debugData.setQuery(addressSearchQuery.getLuceneQuery());
        }

        // Caps the hits at the number requested, before either search call reads the query.
        addressSearchQuery.setNumber(request.getRequest().getNumber());

        List documents = null;

        // a negative timeout means search without time limit
        long timeout = context.getContext().getTimeOut();
        if (timeout < 0)
        {
            // Both branches pass the same query object held in the context, which is the one
            // configured above.
            documents = AddressSearcherFactory.search(context.getContext().getAddressSearchQuery());
        }
        else
        {
            documents = AddressSearcherFactory.search(context.getContext().getAddressSearchQuery(), timeout);
        }

        // On each run, prepareSearchDocsSet is called before the documents are added.
        context.getContext().prepareSearchDocsSet();
        context.getContext().addDocuments(documents);
    }

}
