/*
 * Runs one search strategy in an address lookup chain. A query builder makes the query, the
 * address searcher fetches documents, and an address builder turns them into addresses appended to
 * the shared response. A command is skipped once an earlier one has put any address into the
 * response, so the first successful strategy wins.
 */
package com.fenvovel.onboard.search.address.commands.search;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.commands.addressbuilder.IAddressBuilder;
import com.fenvovel.onboard.search.address.commands.querybuilder.IQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Search address using different strategy.
 */
public class AddressSearchCommand extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    /**
     * Turns the documents stored in the context into address results; the third build argument is
     * passed as null.
     */
    private IAddressBuilder addressBuilder = null;
    /**
     * Decides the query; a null result means this strategy does not apply to the request.
     */
    private IQueryBuilder queryBuilder = null;

    public AddressSearchCommand(IQueryBuilder qb, IAddressBuilder ab) {
        this.addressBuilder = ab;
        this.queryBuilder = qb;
    }

    /**
     * Any non-empty address list skips this command, whichever command filled it.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> req,
                                ContextWrapper<GeoCodingContext> reqContext,
                                ResponseWrapper<GeoCodingResponse> res) {
        // if the first search command found address successful, skip other command.
        return res.getResponse().getAddresses().size() > 0;
    }

    @Override
    protected void doExecute(
            RequestWrapper<GeoCodingRequest> req,
            ContextWrapper<GeoCodingContext> reqContext,
            ResponseWrapper<GeoCodingResponse> res)
            throws SearchFlowException {
        GeoCodingRequest request = req.getRequest();
        GeoCodingContext context = reqContext.getContext();
        GeoCodingResponse response = res.getResponse();

        // build query to fetch candidates.
        AddressSearchQuery query = queryBuilder.build(request, context);

        // A null query leaves the response untouched, so the next command in the chain still runs.
        if (query != null) {
            // search documents with the built query from address index.
            List docs = AddressSearcherFactory.search(query);

            if (CollectionUtils.isNotEmpty(docs)) {
                // Documents must be in the context before the address builder runs, since it
                // receives only the context and request to build from.
                context.addDocuments(docs);
                // build addresses from the found documents.
                List addr = addressBuilder.build(context, request, null);
                // An empty build adds nothing, which keeps the response empty so later commands
                // are not skipped.
                if (CollectionUtils.isNotEmpty(addr)) {
                    response.getAddresses().addAll(addr);
                }
            }
        }
    }

}
